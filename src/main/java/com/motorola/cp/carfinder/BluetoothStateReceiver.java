/*
 * Starts or winds down a car-dock GPS recording session in response to Bluetooth link and adapter
 * events. It keeps its state in the "loc_ref" preferences of the monitor and in static fields of
 * MyBroadCastReceiver. A connect from a device whose name contains the dock string does three
 * things: it sets the trigger type, raises a connection counter, and picks one of four branches
 * from the pair bt_di_buffered and bt_di_timer_on. Those branches restart gpsRecordingService,
 * either at once or only after a delay timer has expired. A matching disconnect, or the adapter
 * going from on to turning off, lowers the counter and then does one of three things: it arms a
 * delayed DisconnectTimerTask, adjusts the flags, or rolls the location state back to the backup
 * taken at connect time. Reads often come after earlier commits, so the order of puts and commits
 * decides which values later steps see.
 */
package com.motorola.cp.carfinder;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Timer;

/**
 * Holds no state of its own apart from the monitor. Everything it changes lives in shared
 * preferences or in static fields of MyBroadCastReceiver, so the values it leaves behind outlast
 * each onReceive call.
 */
class BluetoothStateReceiver extends BroadcastReceiver {

    /**
     * Only getSharedPreferences is called on the monitor here, to open the "loc_ref" file. This
     * receiver, not the monitor, is what DisconnectTimerTask is given.
     */
    final MyBroadCastReceiver.MonitorBTconn monitor;

    BluetoothStateReceiver(MyBroadCastReceiver.MonitorBTconn monitor) {
        this.monitor = monitor;
    }

    /**
     * Handles two groups of actions: an ACL connect, and either an ACL disconnect or an adapter
     * change from STATE_ON to STATE_TURNING_OFF. Any other action leaves everything unchanged. The
     * device extra is read for every intent but is only dereferenced inside the ACL branches.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        BluetoothDevice device = intent
                .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        SharedPreferences.Editor editor;

        // The connect path goes on only when trigger_type is NONE or TRIGGER_TYPE_ROADSTER. A
        // connect under any other trigger type is ignored entirely, and even the static name and
        // address keep their old values.
        if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
            SharedPreferences mLocationDI = monitor.getSharedPreferences(
                    "loc_ref", Context.MODE_PRIVATE);
            editor = mLocationDI.edit();
            if (mLocationDI.getInt("trigger_type", MyBroadCastReceiver.TRIGGER_TYPE_NONE) == MyBroadCastReceiver.TRIGGER_TYPE_NONE
                    || mLocationDI.getInt("trigger_type", MyBroadCastReceiver.TRIGGER_TYPE_NONE) == MyBroadCastReceiver.TRIGGER_TYPE_ROADSTER) {

                // The static name and address are shared with the disconnect path. A null name
                // becomes "na" so that the contains() test below cannot throw.
                MyBroadCastReceiver.name = device.getName();

                if (MyBroadCastReceiver.name == null)
                    MyBroadCastReceiver.name = "na";


                MyBroadCastReceiver.address = device.getAddress();

                // Only a device whose name contains the dock string goes further. Any other
                // connected device changes no preference at all.
                if (MyBroadCastReceiver.name.contains("Motorola Roadster 2"))
                {
                    // to imform that the trigger is coming from car dock
                    editor.putInt("trigger_type", MyBroadCastReceiver.TRIGGER_TYPE_ROADSTER);
                    // The editor is reused throughout, so puts pile up until the next commit. Each
                    // commit writes them out synchronously, and later getInt or getBoolean calls
                    // on the same preferences then see the new values.
                    editor.commit();
                    // bt connection related information
                    editor.putString("bt_r_dev_conn_name",
                            MyBroadCastReceiver.name);
                    editor.putLong("bt_r_conn_time",
                            System.currentTimeMillis());
                    // The previous MAC is read before the current MAC is replaced and committed
                    // below. Doing these in the other order would make the previous and current
                    // MAC the same new address.
                    editor.putString("bt_r_previous_conn_mac",
                            mLocationDI.getString("bt_r_current_conn_mac",
                                    "na"));
                    editor.commit();
                    editor.putString("bt_r_current_conn_mac",
                            MyBroadCastReceiver.address);
                    editor.commit();

                    // Counts connected docks. A negative stored value is repaired to 1, and any
                    // other value is raised by one, e.g. 0 becomes 1, 2 becomes 3, and -4 becomes
                    // 1. The disconnect path lowers it with a floor of 0.
                    if (mLocationDI.getInt("bt_trigger_counter", 0) < 0) {
                        editor.putInt("bt_trigger_counter", 1);
                    } else {
                        editor.putInt("bt_trigger_counter",
                                mLocationDI.getInt("bt_trigger_counter", 0) + 1);
                    }
                    editor.commit();

                    // The four branches cover every combination of (bt_di_buffered,
                    // bt_di_timer_on). The pairs (false,false) and (true,false) reset and restart
                    // recording at once. The two timer-on pairs do so only once the delay timer
                    // has expired.
                    if (mLocationDI.getBoolean("bt_di_buffered", false) == false
                            && mLocationDI.getBoolean(
                            "bt_di_timer_on", false) == false)
                    { // initial situation where no di management triggered
                        // yet.

                        // mark the situation that car dock is coming to
                        // trigger
                        editor.putBoolean("bt_di_buffered", true);
                        editor.commit();

                        // LaunchService is stopped before recording starts. The early-disconnect
                        // branch starts it again when it rolls back.
                        Intent serviceIntent_to_stop = new Intent(context,
                                MyBroadCastReceiver.LaunchService.class);
                        context.stopService(serviceIntent_to_stop);

                        editor.putBoolean("wait_for_gps", true);
                        editor.commit();


                        // These static counters and the average speed are zeroed here, before the
                        // startService call that ends this branch.
                        MyBroadCastReceiver.first_time = true;
                        MyBroadCastReceiver.low_accuracy_counter1 = 0;
                        MyBroadCastReceiver.high_accuracy_counter1 = 0;

                        MyBroadCastReceiver.gps_counter = 0;
                        MyBroadCastReceiver.my_average_speed = 0;


                        editor.putBoolean("in_gps_recording", true);
                        editor.commit();

                        Intent serviceIntent_to_start = new Intent(context,
                                MyBroadCastReceiver.gpsRecordingService.class);
                        // The recording service is stopped first. The startService call with this
                        // same intent at the end of the branch then runs only after every
                        // preference and static reset in between has been done.
                        context.stopService(serviceIntent_to_start);

                        editor.putBoolean("parking_set", false);
                        // The last location and the parking flag are copied into the backup_* keys
                        // before lat_latest and lon_latest are zeroed. If the dock drops within 30
                        // seconds and no other dock remains connected, the disconnect path copies
                        // them back.
                        editor.putLong("backup_latest_lat", mLocationDI.getLong(
                                "lat_latest", 0));
                        editor.putLong("backup_latest_lon", mLocationDI.getLong(
                                "lon_latest", 0));
                        editor.putLong("backup_latest_lat_3",
                                mLocationDI.getLong("lat_latest_3", 0));
                        editor.putLong("backup_latest_lon_3",
                                mLocationDI.getLong("lon_latest_3", 0));
                        editor.putBoolean("backup_parking_set",
                                mLocationDI.getBoolean("parking_set", false));
                        // di_start_time is the reference point for the 30000 ms test on
                        // disconnect.
                        editor.putLong("di_start_time",
                                System.currentTimeMillis());
                        editor.putLong("lat_latest", 0);
                        editor.putLong("lon_latest", 0);
                        editor.putBoolean("manually_stop_ind", false);

                        // latest updated information
                        editor.putLong("point_timestamp",
                                System.currentTimeMillis());
                        editor.putLong("previous_point_timestamp",
                                System.currentTimeMillis());
                        editor.putLong("time_stamp_lowspeek_start",
                                System.currentTimeMillis());
                        editor.commit();

                        // gps retrive related preparation in init
                        MyBroadCastReceiver.indexRetrived = 0;
                        MyBroadCastReceiver.backRetriveCounter = 0;
                        // Both arrays are replaced, which discards their earlier contents, before
                        // the two init calls. Their sizes come from the two depth constants.
                        MyBroadCastReceiver.gps_back_retrive_info = new int[MyBroadCastReceiver.PARKING_SPEED_INDEX_RETRIVE_DEPTH][MyBroadCastReceiver.PARKING_BACK_RETRIVE_DEPTH];
                        MyBroadCastReceiver.initGPSWindowArray();

                        // speed related preparation
                        MyBroadCastReceiver.gps_back_retrive_speed = new int[MyBroadCastReceiver.PARKING_SPEED_INDEX_RETRIVE_DEPTH];
                        MyBroadCastReceiver.initSpeedIndexWindowArray();


                        // init the index array. to keep tack of the different index of latest_n
                        editor.putInt("index_latest_2", -1);
                        editor.putInt("index_latest_3", -1);
                        editor.putInt("index_latest_4", -1);
                        editor.commit();

                        // Called after the index keys are committed, so the preferences it is
                        // given already hold the -1 values and the other resets above.
                        MyBroadCastReceiver.unifyingInitGPS(mLocationDI);

                        editor.commit();
                        // flag_onService and dock_activated are committed right before the
                        // recording service is started.
                        editor.putBoolean("flag_onService", true);
                        editor.putBoolean("dock_activated", true);
                        editor.commit();

                        context.startService(serviceIntent_to_start);

                    } else if (mLocationDI.getBoolean("bt_di_buffered",
                            false) == false
                            && mLocationDI.getBoolean("bt_di_timer_on",
                            false) == true)
                    { // di timer is running: start DI only if it has expired,
                        // otherwise just mark the dock as buffered

                        long system_time = System.currentTimeMillis();
                        // Expiry test: the current time minus di_timer_start_time must exceed
                        // DI_DELAY_T1_DURATION. A missing start time reads as 0, so the timer
                        // counts as expired. For a duration of D ms and a timer started at time t,
                        // only a connect after t + D takes this branch.
                        if (system_time
                                - mLocationDI.getLong("di_timer_start_time",
                                0) > MyBroadCastReceiver.LaunchService.DI_DELAY_T1_DURATION) {
                            // An expired timer is cleared, and the dock is marked buffered with
                            // the timer off. The same reset as in the first branch follows, except
                            // that LaunchService is not stopped here.
                            editor.putLong("di_timer_start_time", 0);
                            editor.putBoolean("bt_di_buffered", true);
                            editor.putBoolean("bt_di_timer_on", false);
                            editor.commit();

                            editor.putBoolean("wait_for_gps", true);
                            editor.commit();

                            MyBroadCastReceiver.first_time = true;
                            MyBroadCastReceiver.low_accuracy_counter1 = 0;
                            MyBroadCastReceiver.high_accuracy_counter1 = 0;

                            MyBroadCastReceiver.gps_counter = 0;
                            MyBroadCastReceiver.my_average_speed = 0;

                            editor.putBoolean("in_gps_recording", true);
                            editor.commit();

                            Intent serviceIntent_to_start = new Intent(context,
                                    MyBroadCastReceiver.gpsRecordingService.class);
                            context.stopService(serviceIntent_to_start);

                            editor.putBoolean("parking_set", false);
                            editor.putLong("backup_latest_lat", mLocationDI
                                    .getLong("lat_latest", 0));
                            editor.putLong("backup_latest_lon", mLocationDI
                                    .getLong("lon_latest", 0));
                            editor.putLong("backup_latest_lat_3", mLocationDI
                                    .getLong("lat_latest_3", 0));
                            editor.putLong("backup_latest_lon_3", mLocationDI
                                    .getLong("lon_latest_3", 0));
                            editor.putBoolean("backup_parking_set", mLocationDI
                                    .getBoolean("parking_set", false));

                            editor.commit();

                            editor.putLong("di_start_time",
                                    System.currentTimeMillis());
                            editor.putLong("lat_latest", 0);
                            editor.putLong("lon_latest", 0);
                            editor.putBoolean("manually_stop_ind", false);

                            // latest updated information
                            editor.putLong("point_timestamp",
                                    System.currentTimeMillis());
                            editor.putLong("previous_point_timestamp",
                                    System.currentTimeMillis());
                            editor.putLong("time_stamp_lowspeek_start",
                                    System.currentTimeMillis());
                            editor.commit();

                            // gps retrive related preparation in init
                            MyBroadCastReceiver.indexRetrived = 0;
                            MyBroadCastReceiver.backRetriveCounter = 0;
                            MyBroadCastReceiver.gps_back_retrive_info = new int[MyBroadCastReceiver.PARKING_SPEED_INDEX_RETRIVE_DEPTH][MyBroadCastReceiver.PARKING_BACK_RETRIVE_DEPTH];
                            MyBroadCastReceiver.initGPSWindowArray();

                            // speed related preparation
                            MyBroadCastReceiver.gps_back_retrive_speed = new int[MyBroadCastReceiver.PARKING_SPEED_INDEX_RETRIVE_DEPTH];
                            MyBroadCastReceiver.initSpeedIndexWindowArray();

                            // init the index array. to keep tack of the
                            // different index of latest_n
                            editor.putInt("index_latest_2", -1);
                            editor.putInt("index_latest_3", -1);
                            editor.putInt("index_latest_4", -1);
                            editor.commit();

                            MyBroadCastReceiver.unifyingInitGPS(mLocationDI);

                            editor.commit();
                            editor.putBoolean("flag_onService", true);
                            editor.putBoolean("dock_activated", true);
                            editor.commit();

                            context.startService(serviceIntent_to_start);

                        } else {
                            // While the timer is still running, the dock is only marked buffered.
                            // That moves the state to (true,true), which the next connect checks
                            // for expiry again.
                            editor.putBoolean("bt_di_buffered", true);
                            editor.commit();
                        }

                    } else if (mLocationDI.getBoolean("bt_di_buffered",
                            false) == true
                            && mLocationDI.getBoolean("bt_di_timer_on",
                            false) == true)
                    { // di timer is running and dock already buffered:
                        // start DI only if the timer has expired

                        long system_time = System.currentTimeMillis();
                        if (system_time
                                - mLocationDI.getLong("di_timer_start_time",
                                0) > MyBroadCastReceiver.LaunchService.DI_DELAY_T1_DURATION) {

                            // Same as the expired case above: the timer is cleared and the full
                            // reset and restart follow.
                            editor.putLong("di_timer_start_time", 0);
                            editor.putBoolean("bt_di_buffered", true);
                            editor.putBoolean("bt_di_timer_on", false);
                            editor.commit();

                            editor.putBoolean("wait_for_gps", true);
                            editor.commit();

                            MyBroadCastReceiver.first_time = true;
                            MyBroadCastReceiver.low_accuracy_counter1 = 0;
                            MyBroadCastReceiver.high_accuracy_counter1 = 0;

                            MyBroadCastReceiver.gps_counter = 0;
                            MyBroadCastReceiver.my_average_speed = 0;

                            editor.putBoolean("in_gps_recording", true);
                            editor.commit();

                            Intent serviceIntent_to_start = new Intent(context,
                                    MyBroadCastReceiver.gpsRecordingService.class);
                            context.stopService(serviceIntent_to_start);

                            editor.putBoolean("parking_set", false);
                            editor.putLong("backup_latest_lat", mLocationDI
                                    .getLong("lat_latest", 0));
                            editor.putLong("backup_latest_lon", mLocationDI
                                    .getLong("lon_latest", 0));
                            editor.putLong("backup_latest_lat_3", mLocationDI
                                    .getLong("lat_latest_3", 0));
                            editor.putLong("backup_latest_lon_3", mLocationDI
                                    .getLong("lon_latest_3", 0));
                            editor.putBoolean("backup_parking_set", mLocationDI
                                    .getBoolean("parking_set", false));

                            editor.commit();

                            editor.putLong("di_start_time",
                                    System.currentTimeMillis());
                            editor.putLong("lat_latest", 0);
                            editor.putLong("lon_latest", 0);
                            editor.putBoolean("manually_stop_ind", false);

                            // latest updated information
                            editor.putLong("point_timestamp",
                                    System.currentTimeMillis());
                            editor.putLong("previous_point_timestamp",
                                    System.currentTimeMillis());
                            editor.putLong("time_stamp_lowspeek_start",
                                    System.currentTimeMillis());
                            editor.commit();

                            // gps retrive related preparation in init
                            MyBroadCastReceiver.indexRetrived = 0;
                            MyBroadCastReceiver.backRetriveCounter = 0;
                            MyBroadCastReceiver.gps_back_retrive_info = new int[MyBroadCastReceiver.PARKING_SPEED_INDEX_RETRIVE_DEPTH][MyBroadCastReceiver.PARKING_BACK_RETRIVE_DEPTH];
                            MyBroadCastReceiver.initGPSWindowArray();

                            // speed related preparation
                            MyBroadCastReceiver.gps_back_retrive_speed = new int[MyBroadCastReceiver.PARKING_SPEED_INDEX_RETRIVE_DEPTH];
                            MyBroadCastReceiver.initSpeedIndexWindowArray();

                            // init the index array. to keep tack of the
                            // different index of latest_n
                            editor.putInt("index_latest_2", -1);
                            editor.putInt("index_latest_3", -1);
                            editor.putInt("index_latest_4", -1);
                            editor.commit();

                            MyBroadCastReceiver.unifyingInitGPS(mLocationDI);

                            editor.commit();
                            editor.putBoolean("flag_onService", true);
                            editor.putBoolean("dock_activated", true);
                            editor.commit();

                            context.startService(serviceIntent_to_start);

                        } else {
                            // do nothing
                        }

                    } else if (mLocationDI.getBoolean("bt_di_buffered",
                            false) == true
                            && mLocationDI.getBoolean("bt_di_timer_on",
                            false) == false)
                    { // dock already buffered and no di timer running:
                        // start DI right away
                        Intent serviceIntent_to_stop = new Intent(context,
                                MyBroadCastReceiver.LaunchService.class);
                        // A buffered dock with no timer gets the same reset as the first branch.
                        // bt_di_buffered is already true here, so it is not written again.
                        context.stopService(serviceIntent_to_stop);


                        editor.putBoolean("wait_for_gps", true);
                        editor.commit();


                        MyBroadCastReceiver.first_time = true;
                        MyBroadCastReceiver.low_accuracy_counter1 = 0;
                        MyBroadCastReceiver.high_accuracy_counter1 = 0;

                        MyBroadCastReceiver.gps_counter = 0;
                        MyBroadCastReceiver.my_average_speed = 0;


                        editor.putBoolean("in_gps_recording", true);
                        editor.commit();

                        Intent serviceIntent_to_start = new Intent(context,
                                MyBroadCastReceiver.gpsRecordingService.class);
                        context.stopService(serviceIntent_to_start);

                        editor.putBoolean("parking_set", false);
                        editor.putLong("backup_latest_lat", mLocationDI.getLong(
                                "lat_latest", 0));
                        editor.putLong("backup_latest_lon", mLocationDI.getLong(
                                "lon_latest", 0));
                        editor.putLong("backup_latest_lat_3",
                                mLocationDI.getLong("lat_latest_3", 0));
                        editor.putLong("backup_latest_lon_3",
                                mLocationDI.getLong("lon_latest_3", 0));
                        editor.putBoolean("backup_parking_set",
                                mLocationDI.getBoolean("parking_set", false));

                        editor.commit();

                        editor.putLong("di_start_time",
                                System.currentTimeMillis());
                        editor.putLong("lat_latest", 0);
                        editor.putLong("lon_latest", 0);
                        editor.putBoolean("manually_stop_ind", false);

                        // latest updated information
                        editor.putLong("point_timestamp",
                                System.currentTimeMillis());
                        editor.putLong("previous_point_timestamp",
                                System.currentTimeMillis());
                        editor.putLong("time_stamp_lowspeek_start",
                                System.currentTimeMillis());
                        editor.commit();

                        // gps retrive related preparation in init
                        MyBroadCastReceiver.indexRetrived = 0;
                        MyBroadCastReceiver.backRetriveCounter = 0;
                        MyBroadCastReceiver.gps_back_retrive_info = new int[MyBroadCastReceiver.PARKING_SPEED_INDEX_RETRIVE_DEPTH][MyBroadCastReceiver.PARKING_BACK_RETRIVE_DEPTH];
                        MyBroadCastReceiver.initGPSWindowArray();

                        // speed related preparation
                        MyBroadCastReceiver.gps_back_retrive_speed = new int[MyBroadCastReceiver.PARKING_SPEED_INDEX_RETRIVE_DEPTH];
                        MyBroadCastReceiver.initSpeedIndexWindowArray();

                        // init the index array. to keep tack of the different index of latest_n
                        editor.putInt("index_latest_2", -1);
                        editor.putInt("index_latest_3", -1);
                        editor.putInt("index_latest_4", -1);

                        editor.commit();

                        // In this branch no extra commit stands between unifyingInitGPS and the
                        // two flags. The index keys were already committed just above.
                        MyBroadCastReceiver.unifyingInitGPS(mLocationDI);
                        editor.putBoolean("flag_onService", true);
                        editor.putBoolean("dock_activated", true);
                        editor.commit();

                        // Recording restarts only after flag_onService and dock_activated are
                        // committed.
                        context.startService(serviceIntent_to_start);

                    }
                }
            }

        } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)
                || (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)
                && intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, -1) == BluetoothAdapter.STATE_ON
                && intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_TURNING_OFF))
        {
            // The disconnect and adapter-off path reads the same "loc_ref" preferences as the
            // connect path.
            SharedPreferences mLocationDO = monitor.getSharedPreferences(
                    "loc_ref", Context.MODE_PRIVATE);
            editor = mLocationDO.edit();

            // Under TRIGGER_TYPE_ROADSTER the session state is unwound step by step. Under any
            // other trigger type, the else branch only restores backed-up flags and clears the
            // dock flags.
            if (mLocationDO.getInt("trigger_type", MyBroadCastReceiver.TRIGGER_TYPE_NONE) == MyBroadCastReceiver.TRIGGER_TYPE_ROADSTER)
            {
                if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action))
                {
                    // The name and address are refreshed only for an ACL disconnect. For the
                    // adapter-off case, the test below short-circuits on the action, so the name
                    // kept from earlier is never consulted.
                    MyBroadCastReceiver.name = device.getName();
                    if (MyBroadCastReceiver.name == null)
                        MyBroadCastReceiver.name = "na";

                    MyBroadCastReceiver.address = device.getAddress();

                }

                // A disconnect whose device name contains the dock string counts as a dock
                // disconnect. So does the adapter going from on to turning off, whatever device
                // was last seen.
                if ((BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)
                     && MyBroadCastReceiver.name.contains("Motorola Roadster 2"))
                        || (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)
                            && intent.getIntExtra(
                            BluetoothAdapter.EXTRA_PREVIOUS_STATE, -1) == BluetoothAdapter.STATE_ON && intent
                            .getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_TURNING_OFF))
                {

                    editor.putString("bt_r_dev_disconn_name",
                            MyBroadCastReceiver.name);
                    editor.putLong("bt_r_disconn_time",
                            System.currentTimeMillis());
                    // Same order as on connect: the old current MAC is saved as previous before
                    // the new address overwrites it.
                    editor.putString("bt_r_previous_disconn_mac",
                            mLocationDO.getString("bt_r_current_disconn_mac",
                                    "na"));
                    editor.commit();
                    editor.putString("bt_r_current_disconn_mac",
                            MyBroadCastReceiver.address);
                    editor.commit();

                    // Lowers the counter with a floor of zero: 3 becomes 2, 1 becomes 0, and 0 or
                    // any negative value becomes 0. The commit below comes before the read in the
                    // early-disconnect branch, so that check sees the lowered value.
                    if (mLocationDO.getInt("bt_trigger_counter", 0) <= 0) {
                        editor.putInt("bt_trigger_counter", 0);
                    } else {
                        editor.putInt("bt_trigger_counter",
                                mLocationDO.getInt("bt_trigger_counter", 0) - 1);
                    }
                    editor.commit();

                    long system_time = System.currentTimeMillis();
                    // Example: with di_start_time at 10,000 and a disconnect at 45,000, the gap is
                    // 35,000, which is over 30,000, so this branch runs. A missing di_start_time
                    // reads as 0, so it also lands here.
                    if (system_time - mLocationDO.getLong("di_start_time", 0) > 30000)
                    { // disconnect arrives more than 30 seconds after DI started
                        // For a late disconnect, both dnaa flags are set to true and both memo
                        // flags to false. This happens before the flag pair decides whether the
                        // timer is armed.
                        editor.putBoolean("flag_dnaa_GPSparking", true);
                        editor.putBoolean("flag_dnaa_noGPSparking", true);

                        editor.putBoolean("memo_GPSparking", false);
                        editor.putBoolean("memo_noGPSparking", false);
                        editor.commit();

                        // start DI timer here : only in this situation
                        if (mLocationDO.getBoolean("bt_di_buffered", false) == true
                                && mLocationDO.getBoolean("bt_di_timer_on", false) == false)
                        {
                            // This is the only place the delay timer is armed. The buffered flag
                            // becomes timer-on, recording is stopped, and a DisconnectTimerTask is
                            // scheduled 500 ms later.
                            editor.putBoolean("bt_di_buffered", false);
                            editor.putBoolean("bt_di_timer_on", true);
                            editor.commit();


                            editor.putBoolean("in_gps_recording", false);
                            editor.commit();

                            Intent serviceIntent_to_stop = new Intent(context,
                                    MyBroadCastReceiver.gpsRecordingService.class);
                            context.stopService(serviceIntent_to_stop);

                            // A new Timer is created for each such disconnect, and no reference to
                            // it is kept here.
                            Timer testTimer2 = new Timer();
                            testTimer2.schedule(new DisconnectTimerTask(this, context), 500);

                        }
                        else if (mLocationDO.getBoolean("bt_di_buffered", false) == true
                                && mLocationDO.getBoolean("bt_di_timer_on", false) == true)
                        {
                            // With the timer already running, clearing buffered leaves the pair at
                            // (false,true). A later connect then tests that state for expiry.
                            editor.putBoolean("bt_di_buffered", false);
                            editor.commit();

                        } else if (mLocationDO.getBoolean("bt_di_buffered", false) == false
                                && mLocationDO.getBoolean("bt_di_timer_on", false) == true)
                        { // nothing to change while only the timer is running
                        }
                    } else {
                        // early disconnect: once no dock is connected any more,
                        // restore the state saved when DI started, stop recording and
                        // restart LaunchService

                        if (mLocationDO.getInt("bt_trigger_counter", 0) == 0) {
                            editor.putBoolean("bt_di_buffered", false);
                            editor.putBoolean("bt_di_timer_on", false);

                            // Copies back the location and parking values that the connect path
                            // saved into the backup_* keys before it zeroed them.
                            editor.putLong("lat_latest",
                                    mLocationDO.getLong("backup_latest_lat", 0));
                            editor.putLong("lon_latest",
                                    mLocationDO.getLong("backup_latest_lon", 0));
                            editor.putLong("lat_latest_3", mLocationDO.getLong(
                                    "backup_latest_lat_3", 0));
                            editor.putLong("lon_latest_3", mLocationDO.getLong(
                                    "backup_latest_lon_3", 0));
                            editor.putBoolean("parking_set", mLocationDO
                                    .getBoolean("backup_parking_set", false));
                            editor.putBoolean("in_gps_recording", false);
                            editor.commit();

                            Intent serviceIntent_to_stop = new Intent(context,
                                    MyBroadCastReceiver.gpsRecordingService.class);
                            context.stopService(serviceIntent_to_stop);

                            // Restarts LaunchService, which the connect path stopped before
                            // recording began.
                            Intent serviceIntent_to_start = new Intent(context,
                                    MyBroadCastReceiver.LaunchService.class);
                            context.startService(serviceIntent_to_start);

                        }

                    }

                }
            } else {
                // This is the non-roadster trigger path. The name is refreshed only for an ACL
                // disconnect, just as in the branch above.
                if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                    MyBroadCastReceiver.name = device.getName();

                    if (MyBroadCastReceiver.name == null)
                        MyBroadCastReceiver.name = "na";

                    MyBroadCastReceiver.address = device.getAddress();

                }

                if ((BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)
                        && MyBroadCastReceiver.name.contains("Motorola Roadster 2"))

                        || (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)
                            && intent.getIntExtra(
                            BluetoothAdapter.EXTRA_PREVIOUS_STATE, -1) == BluetoothAdapter.STATE_ON && intent
                            .getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_TURNING_OFF))
                {

                    // The dnaa and memo flags are restored from their *_dock_backup keys, each
                    // defaulting to false when missing. The counter and both dock flags are
                    // cleared, so the next dock connect takes the (false,false) branch.
                    editor.putBoolean("flag_dnaa_GPSparking",
                            mLocationDO.getBoolean("flag_dnaa_GPSparking_dock_backup", false));
                    editor.putBoolean("flag_dnaa_noGPSparking",
                            mLocationDO.getBoolean("flag_dnaa_noGPSparking_dock_backup", false));
                    editor.putBoolean("memo_GPSparking",
                            mLocationDO.getBoolean("memo_GPSparking_dock_backup", false));
                    editor.putBoolean("memo_noGPSparking",
                            mLocationDO.getBoolean("memo_noGPSparking_dock_backup", false));

                    editor.putInt("bt_trigger_counter", 0);
                    editor.putBoolean("bt_di_buffered", false);
                    editor.putBoolean("bt_di_timer_on", false);
                    editor.commit();

                }

            }
        }

    }

}
