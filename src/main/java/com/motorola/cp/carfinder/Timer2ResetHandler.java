/*
 * Runnable that resets timer2 on the service and then, for roadster-triggered sessions only, uses
 * the stored average speed to decide how to wind down. Below 3.0 it restores the saved backup
 * location and parking flag as current, clears the buffered, timer and recording flags, and stops
 * both the GPS recording service and the launch service. At 3.0 or above it keeps the current
 * location and stops only the launch service.
 */
package com.motorola.cp.carfinder;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

class Timer2ResetHandler implements Runnable
{
	final MyBroadCastReceiver.LaunchService
		service;

	Timer2ResetHandler(MyBroadCastReceiver.LaunchService service)
	{
		this.service = service;
	}

	@Override
	public void run()
	{
		service.timer2Reset();
		SharedPreferences mLocation = service.getSharedPreferences("loc_ref", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mLocation.edit();
		// A missing trigger_type reads as TRIGGER_TYPE_NONE, so for any other trigger nothing
		// happens beyond the timer reset.
		if(mLocation.getInt("trigger_type", MyBroadCastReceiver.TRIGGER_TYPE_NONE) == MyBroadCastReceiver.TRIGGER_TYPE_ROADSTER)  // not txt triggered...
		{
			if(mLocation.getFloat("average_speed", 0) < 3.0) // not in motion
			{
				editor.putBoolean("bt_di_buffered", false);
				editor.putBoolean("bt_di_timer_on", false);
				// transfer backup to current
				editor.putLong("lat_latest", mLocation.getLong("backup_latest_lat", 0));
				editor.putLong("lon_latest", mLocation.getLong("backup_latest_lon", 0));
				editor.putLong("lat_latest_3", mLocation.getLong("backup_latest_lat_3", 0));
				editor.putLong("lon_latest_3", mLocation.getLong("backup_latest_lon_3", 0));
				editor.putBoolean("parking_set", mLocation.getBoolean("backup_parking_set", false));
				editor.putBoolean("in_gps_recording", false);
				editor.commit();
				Intent serviceIntent_to_stop = new Intent(MyBroadCastReceiver.ctx, MyBroadCastReceiver.gpsRecordingService.class);
				MyBroadCastReceiver.ctx.stopService(serviceIntent_to_stop);
				Intent serviceIntent_to_start_2 = new Intent(MyBroadCastReceiver.ctx, MyBroadCastReceiver.LaunchService.class);
				MyBroadCastReceiver.ctx.stopService(serviceIntent_to_start_2);
			}
			else
			{
				// still in motion, don't reset parking location and stop activity recognition
				Intent serviceIntent_to_stop = new Intent(MyBroadCastReceiver.ctx, MyBroadCastReceiver.LaunchService.class);
				MyBroadCastReceiver.ctx.stopService(serviceIntent_to_stop);
			}
		}
	}

}
