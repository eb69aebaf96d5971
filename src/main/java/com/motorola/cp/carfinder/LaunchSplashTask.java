/*
 * TimerTask that opens the splash activity from the launch service when its timer fires.
 */
package com.motorola.cp.carfinder;

import android.content.Intent;

import java.util.TimerTask;

class LaunchSplashTask extends TimerTask
{
	final MyBroadCastReceiver.LaunchService
		service;

	LaunchSplashTask(MyBroadCastReceiver.LaunchService service)
	{
		this.service = service;
	}

	@Override
	public void run() 
	{
		Intent launch_intent = new Intent(service, MyBroadCastReceiver.class);
		launch_intent.setClass(service, mySplash.class);
		// NEW_TASK is required to start an activity from a service context. SINGLE_TOP reuses the
		// splash when it is already on top.
		launch_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK + Intent.FLAG_ACTIVITY_SINGLE_TOP);
		service.startActivity(launch_intent);	
	}
}
