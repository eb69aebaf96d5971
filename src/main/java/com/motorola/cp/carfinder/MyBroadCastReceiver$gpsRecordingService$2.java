package com.motorola.cp.carfinder;

import android.content.Intent;

import java.util.TimerTask;

class MyBroadCastReceiver$gpsRecordingService$2 extends TimerTask {
    final MyBroadCastReceiver.gpsRecordingService service;
    private final Intent notificationIntent;

    MyBroadCastReceiver$gpsRecordingService$2(MyBroadCastReceiver.gpsRecordingService gpsrecordingservice, Intent intent) {
        this.service = gpsrecordingservice;
        this.notificationIntent = intent;
    }

    public void run() {
        MyBroadCastReceiver.sendNotification(this.service.getApplicationContext(), "GPS Not Captured", "Motorola Car Finder cannot capture GPS", "Press to modify GPS settings.", R.drawable.hdpi_ic_status_alert, this.notificationIntent, 1, 48);
        // Clearing the flag makes the next relaunch with a location post the "Location tracked"
        // notification again.
        MyBroadCastReceiver.manualNotification = false;
    }
}
