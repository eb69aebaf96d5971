/*
 * Fires on a timer to restart the GPS recording service and refresh its ongoing notification.
 * run() reloads the "loc_ref" preferences into the service and cancels the service's relaunch
 * timer so it schedules nothing further. If "in_gps_recording" is set, it also posts a
 * RelaunchTask to the service's handler. RelaunchTask writes state flags, stops and restarts the
 * service, and picks a notification from static flags on MyBroadCastReceiver. When a bad-GPS or
 * pedestrian flag is set, it may clear those flags with a broadcast and append a snapshot of the
 * preferences to a log file on external storage.
 */
package com.motorola.cp.carfinder;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Vibrator;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import java.util.TimerTask;

class GpsRecordingRelaunchTask extends TimerTask {
    /**
     * Recording service whose preferences, handler, relaunch timer and file and date fields both
     * classes read and write.
     */
    final MyBroadCastReceiver.gpsRecordingService service;

    // Restarts the recording service and updates the notification on the service's handler thread.
    class RelaunchTask implements Runnable {
        /**
         * Editor made in run() from the preferences instance that the service holds at that
         * moment.
         */
        private final SharedPreferences.Editor editor;

        RelaunchTask(SharedPreferences.Editor editor) {
            this.editor = editor;
        }

        public void run() {
            // Each commit is a synchronous write, so the restarted service sees the car dock type
            // and the recording flag.
            this.editor.putInt("previous_dock_type", MyBroadCastReceiver.DOCK_CAR);
            this.editor.commit();
            this.editor.putBoolean("in_gps_recording", true);
            this.editor.commit();
            // The same intent is used to stop the service here and to start it again further down,
            // so the notification update happens while the service is stopped.
            Intent serviceIntent_to_start = new Intent(service.getBaseContext(), MyBroadCastReceiver.gpsRecordingService.class);
            service.stopService(serviceIntent_to_start);
            // With manual stop disabled, a blank notification is sent on every run, whatever
            // manualNotification holds.
            if (!MyBroadCastReceiver.manually_stop_enabled) {
                MyBroadCastReceiver.sendNotification(service.getApplicationContext(), "", "", "", R.drawable.hdpi_ic_status, new Intent(), Notification.DEFAULT_LIGHTS, Notification.FLAG_NO_CLEAR);
            } else if (service.myLocation1.getInt("trigger_type", MyBroadCastReceiver.TRIGGER_TYPE_NONE) == MyBroadCastReceiver.TRIGGER_TYPE_ROADSTER) {
                // manualNotification keeps repeat runs from resending the same text. For example,
                // with wait_for_gps false, the first run sends "Location tracked" and sets the
                // flag, and later runs send nothing. Once wait_for_gps becomes true, one run sends
                // "No location" and clears the flag.
                if (!service.myLocation1.getBoolean("wait_for_gps", true)) {
                    if (!MyBroadCastReceiver.manualNotification) {
                        MyBroadCastReceiver.sendNotification(service.getApplicationContext(), "", "Car Finder: Location tracked", "Touch to mark this location as a parking spot", R.drawable.hdpi_ic_status, new Intent(service, MyLastDefenseSender.class), Notification.DEFAULT_LIGHTS, Notification.FLAG_NO_CLEAR);
                        MyBroadCastReceiver.manualNotification = true;
                    }
                } else if (MyBroadCastReceiver.manualNotification) {
                    MyBroadCastReceiver.sendNotification(service.getApplicationContext(), "", "Car Finder: No location", "Touch to mark this location as a parking spot", R.drawable.hdpi_ic_status, new Intent(service, MyLastDefenseSender.class), Notification.DEFAULT_LIGHTS, Notification.FLAG_NO_CLEAR);
                    MyBroadCastReceiver.manualNotification = false;
                }
            } else if (!MyBroadCastReceiver.manualNotification) {
                MyBroadCastReceiver.sendNotification(service.getApplicationContext(), "", "", "", R.drawable.hdpi_ic_status, new Intent(), Notification.DEFAULT_LIGHTS, Notification.FLAG_NO_CLEAR);
                MyBroadCastReceiver.manualNotification = true;
            }
            service.startService(serviceIntent_to_start);
            if (service.myLocation1.getBoolean("bad_gps_ind", false) || service.myLocation1.getBoolean("ped_ind", false)) {
                Vibrator v = (Vibrator) MyBroadCastReceiver.ctx.getSystemService(Context.VIBRATOR_SERVICE);
                // The flags are reset and previous_point_timestamp is set to now, and these are
                // committed before the broadcast so its receivers read the new values.
                if (MyBroadCastReceiver.last_defense_activated && service.myLocation1.getInt("trigger_type", MyBroadCastReceiver.TRIGGER_TYPE_NONE) == MyBroadCastReceiver.TRIGGER_TYPE_ROADSTER) {
                    this.editor.putBoolean("manually_stop_ind", true);
                    this.editor.putBoolean("bad_gps_ind", false);
                    this.editor.putBoolean("ped_ind", false);
                    this.editor.putLong("previous_point_timestamp", System.currentTimeMillis());
                    this.editor.commit();
                    service.sendBroadcast(new Intent(MyBroadCastReceiver.ACTION_CUSTOM_INTENT1));
                }
                // Everything after this point is logging, so returning here skips only the log
                // file.
                if (!MyBroadCastReceiver.log_as1_enabled) {
                    return;
                }
                // The log folder is created on first use. mkdirs failing is not checked, in which
                // case opening the file fails and is caught below.
                if (MyBroadCastReceiver.sd_storage_check()) {
                    File dir_path = new File(service.sd_file_folder);
                    if (!dir_path.exists()) {
                        dir_path.mkdirs();
                    }
                    // Runs before the year, month, day, hour, minute, second and dow fields are
                    // read for the file name and the header line.
                    service.currentTimeStamp();
                    FileOutputStream outStream_log_A_S_Recording = null;
                    try {
                        service.file_gpsRecLog = "CodeRed_" + service.year + service.str_month + service.str_day + service.str_hour + service.str_minute + service.str_second + service.dow;
                        // Append mode adds to an existing file, so runs that produce the same name
                        // share one file.
                        outStream_log_A_S_Recording = new FileOutputStream(service.sd_file_folder + service.file_gpsRecLog + "_record.txt", true);
                        // The latitude and longitude are stored as longs and cast to int, so
                        // values outside the int range wrap.
                        String log_info = "\n#" + service.year + service.str_split + service.str_month + service.str_split + service.str_day + service.str_split + service.str_hour + service.str_split + service.str_minute + service.str_split + service.str_second + service.str_split + ((int) service.myLocation1.getLong("lat_latest", 0)) + service.str_split + ((int) service.myLocation1.getLong("lon_latest", 0));
                        // last_int is point_timestamp minus previous_point_timestamp, for example
                        // 10000 − 4000 = 6000. If the branch above just committed
                        // previous_point_timestamp as now, the preferences already return it, and
                        // with point_timestamp 10000 and now 15000, last_int is −5000.
                        log_info += "\ncur_time:" + System.currentTimeMillis() + "\ncur_last_int: " + (System.currentTimeMillis() - service.myLocation1.getLong("point_timestamp", 0)) + "\nlast_int: " + (service.myLocation1.getLong("point_timestamp", 0) - service.myLocation1.getLong("previous_point_timestamp", 0)) + "\nspd: " + service.myLocation1.getFloat("point_speed", 0.0F) + "\ncntr: " + service.myLocation1.getInt("low_speed_counter", 0);
                        log_info += "\nbad_gps_ind: " + service.myLocation1.getBoolean("bad_gps_ind", false) + "\nped_ind: " + service.myLocation1.getBoolean("ped_ind", false);
                        log_info += "\nprevs_dk_tp: " + service.myLocation1.getInt("previous_dock_type", 0) + "\ntrgr_tp: " + service.myLocation1.getInt("trigger_type", 1) + "\nbt_trgr_cntr: " + service.myLocation1.getInt("bt_trigger_counter", 0);
                        // getBytes uses the platform default charset.
                        byte[] fileContent = (log_info + "\nbt_di_bffrd: " + service.myLocation1.getBoolean("bt_di_buffered", false) + "\nbt_di_tmr: " + service.myLocation1.getBoolean("bt_di_timer_on", false) + "\ndi_st_t: " + service.myLocation1.getLong("di_start_time", 0) + "\ndi_timer_st_t: " + service.myLocation1.getLong("di_timer_start_time", 0) + "\nbt_dev_conn_name: " + service.myLocation1.getString("bt_r_dev_conn_name", "na") + "\nbt_conn_time: " + service.myLocation1.getLong("bt_r_conn_time", 0) + "\nbt_cur_conn_mac: " + service.myLocation1.getString("bt_r_current_conn_mac", "na") + "\nbt_r_prevs_conn_mac: " + service.myLocation1.getString("bt_r_previous_conn_mac", "na") + "\nbt_dev_conn_name: " + service.myLocation1.getString("bt_r_dev_conn_name", "na") + "\nbt_disc_time: " + service.myLocation1.getLong("bt_r_disconn_time", 0) + "\nbt_cur_disc_mac: " + service.myLocation1.getString("bt_r_current_disconn_mac", "na") + "\nbt_prvs_disc_mac: " + service.myLocation1.getString("bt_r_previous_disconn_mac", "na")).getBytes();
                        try {
                            // A write failure is printed and swallowed, and execution still
                            // reaches the close below.
                            outStream_log_A_S_Recording.write(fileContent);
                            outStream_log_A_S_Recording.flush();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } catch (FileNotFoundException e2) {
                        e2.printStackTrace();
                    }
                    // The stream is null only when opening the file failed, and then there is
                    // nothing to close.
                    if (outStream_log_A_S_Recording != null) {
                        try {
                            outStream_log_A_S_Recording.close();
                        } catch (IOException e3) {
                            e3.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    GpsRecordingRelaunchTask(MyBroadCastReceiver.gpsRecordingService service) {
        this.service = service;
    }

    public void run() {
        // Reassigning the service's preferences field first means both this method and the posted
        // RelaunchTask read the current instance.
        this.service.myLocation1 = this.service.getSharedPreferences("loc_ref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = this.service.myLocation1.edit();
        if (this.service.myLocation1.getBoolean("in_gps_recording", false)) {
            // The timer is cancelled on both branches, so this task does not fire again on that
            // timer. Purge drops its cancelled tasks.
            if (this.service.timerGPSrelaunch != null) {
                this.service.timerGPSrelaunch.cancel();
                this.service.timerGPSrelaunch.purge();
            }
            // Posting to the service's handler runs the restart on that handler's thread instead
            // of the timer thread.
            this.service.handler.post(new RelaunchTask(editor));
        } else if (this.service.timerGPSrelaunch != null) {
            this.service.timerGPSrelaunch.cancel();
            this.service.timerGPSrelaunch.purge();
        }
    }
}
