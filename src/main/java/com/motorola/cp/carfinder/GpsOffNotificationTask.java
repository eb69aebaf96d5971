/*
 * A timer task that, when it fires, posts an alert saying that GPS could not be captured. Touching
 * the alert opens the intent it was built with. It then clears the shared
 * MyBroadCastReceiver.manualNotification flag.
 */
package com.motorola.cp.carfinder;

import android.app.Notification;
import android.content.Intent;

import java.util.TimerTask;

class GpsOffNotificationTask extends TimerTask {
    final MyBroadCastReceiver.gpsRecordingService service;
    private final Intent notificationIntent;

    GpsOffNotificationTask(MyBroadCastReceiver.gpsRecordingService service, Intent notificationIntent) {
        this.service = service;
        this.notificationIntent = notificationIntent;
    }

    public void run() {
        // FLAG_NO_CLEAR keeps the alert through a clear-all, FLAG_AUTO_CANCEL removes it once
        // touched, and DEFAULT_SOUND plays the default sound.
        MyBroadCastReceiver.sendNotification(this.service.getApplicationContext(), "GPS Not Captured", "Motorola Car Finder cannot capture GPS", "Press to modify GPS settings.", R.drawable.hdpi_ic_status_alert, this.notificationIntent, Notification.DEFAULT_SOUND, Notification.FLAG_NO_CLEAR | Notification.FLAG_AUTO_CANCEL);
        // Clearing the flag makes the next relaunch with a location post the "Location tracked"
        // notification again.
        MyBroadCastReceiver.manualNotification = false;
    }
}
