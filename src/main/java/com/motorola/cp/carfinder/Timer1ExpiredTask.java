/*
 * TimerTask run when timer1 expires: it clears the stored disconnect-timer start time, then passes
 * control to the service's timer1Expired.
 */
package com.motorola.cp.carfinder;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.TimerTask;

class Timer1ExpiredTask extends TimerTask
{
	final ScreenMonitorStarter
		starter;

	Timer1ExpiredTask(ScreenMonitorStarter owner)
	{
		this.starter = owner;
	}

	@Override
	public void run() 
	{
		SharedPreferences mLocation = starter.service.getSharedPreferences("loc_ref", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mLocation.edit();
		// commit writes synchronously before the callback runs, so timer1Expired already sees the
		// cleared value.
		editor.putLong("di_timer_start_time", 0);
		editor.commit();
		
		starter.service.timer1Expired();
		
		
		
	}
}
