/*
 * Runnable that ends the launch service's Bluetooth-disconnect wait. It first unregisters the
 * screen on/off receiver if the shared "loc_ref" preferences mark it as registered, then clears
 * the disconnect-timer flag. It then reads the buffered flag and the trigger type to choose one of
 * three outcomes: start GPS tracking, consume the buffered event, or stop the service.
 */
package com.motorola.cp.carfinder;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

class BtDisconnectHandler implements Runnable
{
	final MyBroadCastReceiver.LaunchService
		service;

	BtDisconnectHandler(MyBroadCastReceiver.LaunchService service)
	{
		this.service = service;
	}

	@Override
	public void run()
	{
		SharedPreferences mLocation = service.getSharedPreferences("loc_ref", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mLocation.edit();
		// Unregistering happens only when the flag set by ScreenMonitorStarter says the receiver
		// is registered. Android throws IllegalArgumentException when asked to unregister a
		// receiver that is not registered.
		if((service.mScreenOnOff_Monitor_Receiver != null) && mLocation.getBoolean("screen_on_off_mon_receiver_reg", false))
		{
			service.unregisterReceiver(service.mScreenOnOff_Monitor_Receiver);
		}	
		editor.putBoolean("bt_di_timer_on", false);
		editor.commit();
		Intent serviceIntent_to_start_2;
		if(mLocation.getBoolean("bt_di_buffered", false))
		{
			if(mLocation.getInt("trigger_type", MyBroadCastReceiver.TRIGGER_TYPE_NONE) == MyBroadCastReceiver.TRIGGER_TYPE_ROADSTER) // first bt disconnect event, not txt triggered...
			{
				service.startGPStrackingService();
			}
			else
			{
				// buffered bt disconnect received, trigged by txt, process next...
				editor.putBoolean("bt_di_buffered", false);
				editor.commit();
			}
		}
		else
		{
			// no buffered bt disconnect event, end of session, stop service
			serviceIntent_to_start_2 = new Intent(MyBroadCastReceiver.ctx, MyBroadCastReceiver.LaunchService.class);
			MyBroadCastReceiver.ctx.stopService(serviceIntent_to_start_2);
		}
	}
}
