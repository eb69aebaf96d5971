/*
 * TimerTask that calls the service's timer2Expired, through the starter that scheduled it, when
 * timer2 fires.
 */
package com.motorola.cp.carfinder;

import java.util.TimerTask;

class Timer2ExpiredTask extends TimerTask
{
	final Timer2Starter
		starter;

	Timer2ExpiredTask(Timer2Starter owner)
	{
		this.starter = owner;
	}

	@Override
	public void run() 
	{
		starter.service.timer2Expired();
	}
}
