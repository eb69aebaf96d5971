/*
 * Runnable that registers a screen on/off receiver on the service and records this in the
 * "loc_ref" preferences, so BtDisconnectHandler knows to unregister it. It then starts timer1,
 * whose expiry runs Timer1ExpiredTask.
 */
package com.motorola.cp.carfinder;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import java.util.Timer;

class ScreenMonitorStarter implements Runnable
{
	final MyBroadCastReceiver.LaunchService
		service;

	ScreenMonitorStarter(MyBroadCastReceiver.LaunchService service)
	{
		this.service = service;
	}

	@Override
	public void run() 
	{
		// register screen on/off listener 
		IntentFilter filterScreenOff = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		IntentFilter filterScreenOn = new IntentFilter(Intent.ACTION_SCREEN_ON);
		// One receiver instance serves both filters, so a single unregisterReceiver call removes
		// both registrations.
		service.mScreenOnOff_Monitor_Receiver = service.new ScreenOnOff_Monitor_Receiver();
		service.registerReceiver(service.mScreenOnOff_Monitor_Receiver,filterScreenOff);
		service.registerReceiver(service.mScreenOnOff_Monitor_Receiver,filterScreenOn);
		SharedPreferences loc_pref = service.getSharedPreferences("loc_ref", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = loc_pref.edit();
		editor.putBoolean("screen_on_off_mon_receiver_reg", true);
		editor.commit();
		// Each run replaces the timer1 field, and CancelTimer1Task cancels whichever instance the
		// field currently holds.
		service.timer1 = new Timer();
		// timer1 expires after 5.5 min
		service.timer1.schedule(new Timer1ExpiredTask(this), MyBroadCastReceiver.LaunchService.DI_DELAY_T1_DURATION);


	}


}
