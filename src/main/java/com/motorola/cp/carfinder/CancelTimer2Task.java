/*
 * Runnable that cancels the service's timer2, if set, so a pending Timer2ExpiredTask never fires.
 */
package com.motorola.cp.carfinder;

class CancelTimer2Task implements Runnable 
{
	final MyBroadCastReceiver.LaunchService
		service;

	CancelTimer2Task(MyBroadCastReceiver.LaunchService service)
	{
		this.service = service;
	}
	
	@Override
	public void run() {
		if(service.timer2 != null)
		{
			service.timer2.cancel();
			service.timer2.purge();
		}
	}

}
