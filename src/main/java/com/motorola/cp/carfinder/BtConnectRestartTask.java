package com.motorola.cp.carfinder;

import android.content.Context;
import android.content.Intent;

import java.util.TimerTask;

class BtConnectRestartTask extends TimerTask
{
    final BtConnectWatcher
            owner;
    private final Context context;

    BtConnectRestartTask(BtConnectWatcher owner, Context context)
    {
        this.owner = owner;
        this.context = context;
    }

    @Override
    public void run()
    {
        // To start/stop activity recognition
        Intent serviceIntent_to_start_2 = new Intent(context, MyBroadCastReceiver.LaunchService.class);
        // If the service is already running, this sends it another start command rather than
        // creating a second instance.
        context.startService(serviceIntent_to_start_2);
    }
}
