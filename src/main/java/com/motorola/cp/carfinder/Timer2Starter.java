/*
 * Runnable that creates a new timer2 on the service and schedules Timer2ExpiredTask, which calls
 * the service's timer2Expired once the delay elapses.
 */
package com.motorola.cp.carfinder;

import java.util.Timer;

class Timer2Starter implements Runnable
{
	final MyBroadCastReceiver.LaunchService
		service;

	Timer2Starter(MyBroadCastReceiver.LaunchService service)
	{
		this.service = service;
	}

	@Override
	public void run()
	{
		service.timer2 = new Timer();
		// timer2 expires after 2 min
		service.timer2.schedule(new Timer2ExpiredTask(this), MyBroadCastReceiver.LaunchService.GPS_TRACKING_SECURE_T2_DURATION);
	}

}
