/*
 * TimerTask that starts the launch service from the context given at construction when its timer
 * fires.
 */
package com.motorola.cp.carfinder;

import android.content.Context;
import android.content.Intent;

import java.util.TimerTask;

class DisconnectTimerTask extends TimerTask
{
    final BluetoothStateReceiver
            owner;
    private final Context context;

    DisconnectTimerTask(BluetoothStateReceiver owner, Context context)
    {
        this.owner = owner;
        this.context = context;
    }

    @Override
    public void run()
    {
        // To start/stop activity recognition
        Intent serviceIntent_to_start_2 = new Intent(context, MyBroadCastReceiver.LaunchService.class);
        // If the service is already running, startService delivers another start command rather
        // than creating a second instance.
        context.startService(serviceIntent_to_start_2);
    }
}
