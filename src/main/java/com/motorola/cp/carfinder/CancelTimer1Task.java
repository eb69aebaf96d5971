/*
 * Runnable that cancels the service's timer1, if it exists, and purges its cancelled tasks.
 */
package com.motorola.cp.carfinder;

class CancelTimer1Task implements Runnable 
{
	final MyBroadCastReceiver.LaunchService
		service;

	CancelTimer1Task(MyBroadCastReceiver.LaunchService service)
	{
		this.service = service;
	}

	@Override
	public void run() 
	{
		if(service.timer1 != null)
		{
			service.timer1.cancel();
			service.timer1.purge();
		}
	}
}
