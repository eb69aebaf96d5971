/*
 * Drives a parking-spot recorder from system and custom broadcasts. Nearly all of its state lives
 * in the "loc_ref" shared preferences, plus a few static fields that the nested services share. An
 * authenticated car dock, or startGPStrackingService, resets the GPS buffers and position keys and
 * then starts gpsRecordingService. Undocking or either custom stop action ends recording and, 500
 * ms later, starts LaunchService. LaunchService turns the last stored fix into a parking record
 * kept in a slot chosen by obtain_index_from_pool, then stops itself. MonitorBTconn sends a
 * repeating ALARM_CHECK broadcast, which onReceive uses to flag stale or slow GPS and, for
 * TRIGGER_TYPE_ROADSTER, to fire ACTION_CUSTOM_INTENT1.
 */
package com.motorola.cp.carfinder;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class MyBroadCastReceiver extends BroadcastReceiver 
{

	public static final String tag = "********MyBroadCastReceiver";
	/**
	 * Overwritten on every onReceive. startGPStrackingService and the ALARM_CHECK block read it,
	 * so a broadcast must have reached this class in the same process before
	 * startGPStrackingService runs.
	 */
	static Context ctx;
    static Location startPosition;
    static Location endPosition;

    private static TextToSpeech mTts;
    
	/**
	 * Handled further down in onReceive: INTENT1 stops recording, sets the dnaa flags and marks a
	 * manual stop; INTENT2 stops recording and sets the memo flags instead.
	 */
	public static final String ACTION_CUSTOM_INTENT1 = "com.cptest.parkingassist.action.DOCK_IN_04";
	public static final String ACTION_CUSTOM_INTENT2 = "com.cptest.parkingassist.action.DOCK_OUT_04";
	
	/**
	 * Custom actions that (re)start PhoneStateMonitorService and MonitorBTconn respectively.
	 */
	public static final String ACTION_CUSTOM_CALL_STATE_MONITOR_SERVICE = "com.motorola.cp.carfinder.action.START_CALL_STATE_MONITOR";
	public static final String ACTION_CUSTOM_BT_CONN_MONITOR_SERVICE = "com.motorola.cp.carfinder.action.START_BT_CONN_MONITOR";

	/**
	 * Stored under "previous_dock_type"; only DOCK_CAR makes a later undock stop recording.
	 */
	static final int DOCK_NONE = 0;
	static final int DOCK_DESK = 1;
	static final int DOCK_CAR = 2;
	
	/**
	 * Stored under "trigger_type". A car dock sets WHISPER_DOCK; ROADSTER is checked by
	 * ALARM_CHECK and by LaunchService; NONE keeps the undock path from starting LaunchService.
	 */
	static final int TRIGGER_TYPE_NONE = 0;
	static final int TRIGGER_TYPE_WHISPER_DOCK = 1;
	static final int TRIGGER_TYPE_ROADSTER = 2;
	
	public static final int DIDO_BT_NOISE_INTERVAL = 30;
    
    /**
     * Kept static so each PhoneStateMonitorService start can detach the listener attached by the
     * previous start.
     */
    static TelephonyManager telephoneyManager;
    static PhoneStateListener phoneStateListener;
	static String srvcName;
	static String address;
   
   static int minute_previous = 0;
   static int notice_day_marker = 0;
   
   /**
    * Raised at every recording start and when the GPS provider is found off at listener start.
    */
   static boolean first_time = false;
   
   /**
    * Start at 100 and are zeroed at every recording start.
    */
   static int low_accuracy_counter1 = 100;
   static int high_accuracy_counter1 = 100;
   
   /**
    * Column count of gps_back_retrive_info; entries are addressed by column index 0..399.
    */
   public static final int PARKING_BACK_RETRIVE_DEPTH = 400;
   /**
    * Span that retrivingIndexByTime walks back over, in the same units as row 2 of
    * gps_back_retrive_info.
    */
   public static final int PARKING_BACK_RETRIVE_TIMER_PERIOD = 30;
   /**
    * Row count of gps_back_retrive_info and length of gps_back_retrive_speed.
    */
   public static final int PARKING_SPEED_INDEX_RETRIVE_DEPTH = 5;
   /**
    * Number of parking slots p_0..p_29 in preferences; a byte, so obtain_index_from_pool loops
    * with byte counters.
    */
   public static final byte PARKING_STORAGE_DEPTH = 30;
   public static final int BT_DEVICE_RANGE = 5;
   /**
    * retrivingIndexByTime treats backRetriveCounter-1 as the newest entry; both counters are
    * zeroed at every recording start.
    */
   static int backRetriveCounter = 0;
   static int indexRetrived = 0;
   
   /**
    * Row 2 holds times and row 3 holds links to earlier column indexes (see retrivingIndexByTime);
    * rows 2-4 use -1 as "empty", while rows 0-1 start at 0.
    */
   static int[][] gps_back_retrive_info;
   
   static int[] gps_back_retrive_speed;
   
   static float  my_average_speed;
	static int gps_counter;
   
   static String name = "";
   static boolean audio_enabled = true;
   
   /**
    * log_enabled gates LaunchService's log file and log_enabled_2 gates gpsRecordingService's;
    * both write under /sdcard/carfindermeta/log/.
    */
   static boolean log_enabled = false;
   static boolean log_enabled_2 = false;

   
   static boolean log_as1_enabled = false;
   static boolean log_as1_sms_enabled = false;

   /**
    * Gates the ACTION_CUSTOM_INTENT2 handler.
    */
   static boolean manually_stop_enabled = true;
   
   /**
    * Gates the ACTION_CUSTOM_INTENT1 handler and the ALARM_CHECK fallback that broadcasts INTENT1.
    */
   static boolean last_defense_activated = true;

   static boolean forced_resume_enabled = true;
   
   static boolean manualNotification = false;
   
   /**
    * Per-instance copy only; the persistent value is the dock_auth_ind preference, which the
    * undock case reads back.
    */
   boolean motoWhisper = false;
   
   /**
    * Every action has its own if block comparing intent.getAction(), so one broadcast runs at most
    * one handler. All preference writes use commit(), which writes synchronously before the next
    * step runs.
    */
   @Override
   public void onReceive(final Context context, Intent intent) 
   {      
	   ctx = context;
      
        // Every component in this file shares this preference file, which serves as the state
        // passed between them.
        SharedPreferences myLocation = context.getSharedPreferences("loc_ref",Context.MODE_PRIVATE);
        SharedPreferences.Editor mEditor = myLocation.edit();
        if (intent.getAction().equals(Intent.ACTION_DOCK_EVENT))
        {
        	// An intent without the extra defaults to UNDOCKED and therefore takes the undock
        	// path.
        	int dockState = intent.getIntExtra(Intent.EXTRA_DOCK_STATE, Intent.EXTRA_DOCK_STATE_UNDOCKED);
        	SystemClock.sleep(2000);
        	switch (dockState)
            {
	        	case Intent.EXTRA_DOCK_STATE_UNDOCKED:
	        		
	        		// An undock is acted on only if the last car dock passed the hw.whisper check.
	        		motoWhisper = myLocation.getBoolean("dock_auth_ind", false);      	
                    
                    if(motoWhisper)
                    {
                    	int lastDockType = myLocation.getInt("previous_dock_type",DOCK_NONE);

	                    // Resetting previous_dock_type to DOCK_NONE means a repeated undock event
	                    // finds no car dock and does nothing.
	                    if (lastDockType == DOCK_CAR)
	                    {
	                    	mEditor.putInt("previous_dock_type",DOCK_NONE);
	                        mEditor.commit();
	                        
	                    	mEditor.putBoolean("in_gps_recording",false);
	                        mEditor.commit();
	                        
	                        // Restores the four parking flags from their _dock_backup keys; a
	                        // missing key restores false.
	                        mEditor.putBoolean("flag_dnaa_GPSparking", myLocation.getBoolean("flag_dnaa_GPSparking_dock_backup", false));
	    	            	mEditor.putBoolean("flag_dnaa_noGPSparking", myLocation.getBoolean("flag_dnaa_noGPSparking_dock_backup", false));
	    	                
	                        mEditor.putBoolean("memo_GPSparking", myLocation.getBoolean("memo_GPSparking_dock_backup", false));
	    	                mEditor.putBoolean("memo_noGPSparking", myLocation.getBoolean("memo_noGPSparking_dock_backup", false));
	    	                
	    	                mEditor.commit();
	    	                
	    	                // Stopping the recorder runs its onDestroy, which removes location
	    	                // updates, clears flag_onService and releases the wake lock.
	    	                Intent serviceIntent_to_stop_2 = new Intent(context,gpsRecordingService.class);
	                    	context.stopService(serviceIntent_to_stop_2);
	    	                
	    	                // LaunchService is started only when some trigger type is set; a car
	    	                // dock sets WHISPER_DOCK, so the usual dock-then-undock sequence
	    	                // qualifies. The start runs 500 ms later on a Timer thread.
	    	                if (myLocation.getInt("trigger_type",TRIGGER_TYPE_NONE) != TRIGGER_TYPE_NONE)
	    	                {
		    	                Timer testTimer2 = new Timer();
		    	                testTimer2.schedule(
		    		    			new TimerTask() {
		    		    	        public void run() {
		    		    	        	Intent serviceIntent_to_start_2 = new Intent(context,LaunchService.class);
	    		   	                  	context.startService(serviceIntent_to_start_2);            	
		    		    	        }
		    	                },  500);
	    	                }
	                    }
        	    }
            	    
	                break;
        	
	        	case Intent.EXTRA_DOCK_STATE_DESK:
	        		// A desk dock clears authentication, so a later undock will not end a
	        		// recording.
	        		mEditor.putInt("previous_dock_type",DOCK_DESK);
                    mEditor.commit();
                    
                    mEditor.putBoolean("dock_auth_ind", false);
                    mEditor.commit();
  	      		    motoWhisper = false;
            	    break;
        	
	        	case Intent.EXTRA_DOCK_STATE_CAR:
	        		
	        		String outputline = "";
	        		Process process = null;
	        		
	        	    String line;
	        	    try {
	        	    	      
	        	        // Reads the first output line of getprop for hw.whisper; an IOException is
	        	        // swallowed and leaves outputline empty, which fails the check below.
	        	        process = Runtime.getRuntime().exec("getprop hw.whisper");
	        	        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
	        	        line = reader.readLine();
	        	        outputline = line;
	        	    } 
	        	    catch (IOException e) 
	        	    {
	        	    }
	        	    
	        	    process.destroy();
	        	    
	        	    // An authenticated car dock reports this id in hw.whisper
	        	    if(outputline.contains("12C000"))
	        	    {
	        	    	mEditor.putBoolean("dock_auth_ind", true);
	        	    	motoWhisper = true;
	        	    }
	        	    else 
	        	    {
	        	    	mEditor.putBoolean("dock_auth_ind", false);
	        	    	motoWhisper = false;
	        	    }
	        	    
	        	    mEditor.commit();
	        	    
	        	    // An authenticated car dock starts a fresh recording session, and the order of
	        	    // steps matters. Preferences and buffers are reset first, then the recorder is
	        	    // started at the end, so its onStartCommand sees the new state.
	        	    if (motoWhisper)
	                {
	        	    	mEditor.putInt("previous_dock_type",DOCK_CAR);
	        	    	mEditor.putInt("trigger_type",TRIGGER_TYPE_WHISPER_DOCK);
	                    mEditor.commit();
	                	
	                    // While bt_di_timer_on is set, LaunchService is left running; otherwise
	                    // any running instance is stopped first.
	                    if (!myLocation.getBoolean("bt_di_timer_on",false))
	                    {
		                    Intent serviceIntent_to_stop = new Intent(context,LaunchService.class);
		                    context.stopService(serviceIntent_to_stop);

	                    }	                
	                    
	                    Intent serviceIntent_to_start = new Intent(context,gpsRecordingService.class);
	                    
	                    // Stopping first means a session that is already running is torn down
	                    // before the start at the end of this block.
	                    context.stopService(serviceIntent_to_start);
	                    
	                    mEditor.putBoolean("wait_for_gps", true);
	                    mEditor.commit();
	                    first_time = true;

	                    low_accuracy_counter1 = 0;
	                    high_accuracy_counter1 = 0;	                
	                             
	                    indexRetrived = 0;
	                    backRetriveCounter = 0;
	                	
	                    // Allocated fresh and then initialised, because a new int array holds 0
	                    // everywhere while rows 2-4 need -1.
	                    gps_back_retrive_info = new int[PARKING_SPEED_INDEX_RETRIVE_DEPTH][PARKING_BACK_RETRIVE_DEPTH];
			            initGPSWindowArray();  
			                
			            gps_back_retrive_speed = new int[PARKING_SPEED_INDEX_RETRIVE_DEPTH];
	                	initSpeedIndexWindowArray();

	                	// -1 marks that no point has been taken yet for each of the _2, _3 and _4
	                	// positions.
	                	mEditor.putInt("index_latest_2",-1);
	                	mEditor.putInt("index_latest_3",-1);
	                	mEditor.putInt("index_latest_4",-1);
	                	
	                	mEditor.commit();
	                	
	                	// Copies lat_latest/lon_latest into _2, _3 and _4 before they are zeroed
	                	// below, so the secondary points start at the previous fix.
	                	unifyingInitGPS(myLocation);
	                	
	            	    mEditor.putBoolean("in_gps_recording",true);
	                    mEditor.putBoolean("parking_set",false);
	                    
	            	    // Coordinates are micro-degrees stored as longs (LaunchService divides by
	            	    // 1e6). A 0/0 pair is read as "no fix", so LaunchService will not save a
	            	    // parking spot until a new point arrives.
	            	    mEditor.putLong("lat_latest",0);
	            	    mEditor.putLong("lon_latest",0);
	            	    
	                    mEditor.putBoolean("manually_stop_ind",false);
	                    
		            	// Stamping all three times with now makes the ALARM_CHECK staleness and
		            	// low-speed tests measure from the start of the session.
		            	mEditor.putLong("point_timestamp",System.currentTimeMillis());
		            	mEditor.putLong("previous_point_timestamp",System.currentTimeMillis());
		            	
                	    mEditor.putLong("time_stamp_lowspeek_start",System.currentTimeMillis());
	                    
	                    // Set before the recorder starts; the ALARM_CHECK block reads it to tell
	                    // whether recording is active.
	                    mEditor.putBoolean("flag_onService", true);
	            	    mEditor.putBoolean("dock_activated", true);
	            	                            	     
	            	    mEditor.commit();
	            	    
	            	    context.startService(serviceIntent_to_start);		
	                }
	        	    
            	    break;
            	default:
            		// Any other dock state clears authentication.
            		mEditor.putBoolean("dock_auth_ind", false);
            		mEditor.commit();
            		motoWhisper = false;
            	    break;
	        }
        }
        
        if(intent.getAction().equals(ACTION_CUSTOM_CALL_STATE_MONITOR_SERVICE))
        {
        	Intent serviceIntent = new Intent(context,PhoneStateMonitorService.class);
     	    context.startService(serviceIntent);  
        }
        
        if(intent.getAction().equals(ACTION_CUSTOM_BT_CONN_MONITOR_SERVICE))
        {
        	// Stopped before being started, so onDestroy unregisters its receiver and cancels its
        	// alarm before onStartCommand registers and arms them again.
        	Intent serviceIntent_to_stop = new Intent(context,MonitorBTconn.class);
     	    context.stopService(serviceIntent_to_stop);
     	   
     	   Intent serviceIntent_2 = new Intent(context,MonitorBTconn.class);
   	        context.startService(serviceIntent_2);	
        }
        
        if(intent.getAction().equals(Intent.ACTION_USER_PRESENT))
        {
        	// Unlocking the device restarts both monitors, in the same way as the two custom
        	// actions above.
        	Intent serviceIntent = new Intent(context,PhoneStateMonitorService.class);
     	    context.startService(serviceIntent);  
     	    
     	   Intent serviceIntent_to_stop = new Intent(context,MonitorBTconn.class);
     	    context.stopService(serviceIntent_to_stop);
     	   
     	   Intent serviceIntent_2 = new Intent(context,MonitorBTconn.class);
   	        context.startService(serviceIntent_2);	
        }
        
        if(intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED))
        {
        	// After boot the monitors are only started, since no instance can be running yet.
        	Intent serviceIntent = new Intent(context,PhoneStateMonitorService.class);
     	    context.startService(serviceIntent);  
     	   
     	   Intent serviceIntent_2 = new Intent(context,MonitorBTconn.class);
   	        context.startService(serviceIntent_2);	
        }
        
        // Ends recording with the memo flags set and the dnaa flags cleared, then resets all
        // trigger state. manually_stop_ind is left as it is, so LaunchService normally saves
        // lat_latest as is.
        if (manually_stop_enabled && intent.getAction().equals(ACTION_CUSTOM_INTENT2))
        {
        	mEditor.putBoolean("in_gps_recording",false);
            mEditor.commit();
            
            mEditor.putBoolean("flag_dnaa_GPSparking", false);
        	mEditor.putBoolean("flag_dnaa_noGPSparking", false);
            
            mEditor.putBoolean("memo_GPSparking", true);
            mEditor.putBoolean("memo_noGPSparking", true);
            
            mEditor.commit();
            
            Intent serviceIntent_to_stop_2 = new Intent(context,gpsRecordingService.class);
        	context.stopService(serviceIntent_to_stop_2);
            
            mEditor.putInt("bt_trigger_counter",0);
            mEditor.putInt("trigger_type",TRIGGER_TYPE_NONE);
            
            mEditor.putBoolean("bt_di_buffered", false);
            mEditor.putBoolean("bt_di_timer_on",false);
            
            mEditor.commit();
            
            // LaunchService is started 500 ms later on a Timer thread, after the recorder stop
            // request above.
            Timer testTimer2 = new Timer();
            testTimer2.schedule(
	    			new TimerTask() {
		    	        public void run() {
		    	        	Intent serviceIntent_to_start_2 = new Intent(context,LaunchService.class);
	    	               	context.startService(serviceIntent_to_start_2);            	
		    	        }
                }, 500);
        }
        
        // Mirror of the INTENT2 handler with the dnaa/memo flags inverted. It also clears
        // notifications and sets manually_stop_ind, which makes LaunchService choose among
        // lat_latest, _3 and _4 by drift distance.
        if (last_defense_activated && intent.getAction().equals(ACTION_CUSTOM_INTENT1))
        {
        	mEditor.putBoolean("in_gps_recording",false);
            mEditor.commit();
            
            mEditor.putBoolean("flag_dnaa_GPSparking", true);
        	mEditor.putBoolean("flag_dnaa_noGPSparking", true);
            
            mEditor.putBoolean("memo_GPSparking", false);
            mEditor.putBoolean("memo_noGPSparking", false);
            mEditor.commit();
            
            Intent serviceIntent_to_stop_2 = new Intent(context,gpsRecordingService.class);
        	context.stopService(serviceIntent_to_stop_2);
            
            mEditor.putInt("bt_trigger_counter",0);
            mEditor.putInt("trigger_type",TRIGGER_TYPE_NONE);

            mEditor.putBoolean("bt_di_buffered", false);
            mEditor.putBoolean("bt_di_timer_on",false);
            
            mEditor.commit();
            
            // ctx is the same context that was assigned at the top of this call.
            cancelAllNotification(ctx);
            
            mEditor.putBoolean("manually_stop_ind",true);
            
            mEditor.commit();

            Timer testTimer2 = new Timer();
            testTimer2.schedule(
	    			new TimerTask() {
		    	        public void run() {
		    	        	Intent serviceIntent_to_start_2 = new Intent(context,LaunchService.class);
	    	               	context.startService(serviceIntent_to_start_2);            	
		    	        }
                }, 500);
        }
        // Arrives from MonitorBTconn's repeating alarm, every 120,000 ms after it is armed.
        if (intent.getAction().equals("com.motorola.cp.carfinder.action.ALARM_CHECK"))
        {
        	PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
	        // With the screen off and no recording, it posts an empty notification with the lights
	        // default, restarts MonitorBTconn (which re-arms the alarm two minutes from now), and
	        // then clears all notifications.
	        if (!pm.isScreenOn() && !myLocation.getBoolean("flag_onService",false))
	        {
			    int notification_flags1 = Notification.FLAG_NO_CLEAR;
			    int default_set1 = Notification.DEFAULT_LIGHTS;
	        	MyBroadCastReceiver.sendNotification(ctx, "", "", "", R.drawable.hdpi_ic_empty,new Intent(), default_set1, notification_flags1);
	        	
	        	Intent serviceIntent_to_stop = new Intent(context,MonitorBTconn.class);
	     	    context.stopService(serviceIntent_to_stop);
	     	    
	     	   Intent serviceIntent_2 = new Intent(context,MonitorBTconn.class);
	   	        context.startService(serviceIntent_2);	
	        	cancelAllNotification(ctx);
	        }

        	// 25 minutes gives period_accepted = 25*60*1000 = 1,500,000 ms.
        	final long minutes_T = 25;
    	    final long period_accepted = minutes_T*60*1000;
        	  
	    	 // bad_gps_ind is set when the last point is older than 25 minutes; a point_timestamp
	    	 // of 0 (never set) skips this test. Example: last point 26 minutes ago gives
	    	 // 1,560,000 > 1,500,000, so the flag is set.
	    	 if 	(    (myLocation.getLong("point_timestamp",0) != 0)
	    	 		 &&
	    	 		  (  System.currentTimeMillis()-myLocation.getLong("point_timestamp",0) > period_accepted )  )
	    	 {
	    		 mEditor.putBoolean("bad_gps_ind",true);
	             mEditor.commit();  
	    	 }  
	    	else if  ( 
    			 (      (myLocation.getLong("point_timestamp",0)-myLocation.getLong("previous_point_timestamp",0)) <= 1000*60*25)
    			 &&
    			 (		myLocation.getFloat("point_speed",0) < 3.00)
    			 &&
    			 (		System.currentTimeMillis()-myLocation.getLong("time_stamp_lowspeek_start",0) > 1000*60*30)
	    	)
	    	{
    			// ped_ind is set when the last two points are at most 25 minutes apart,
    			// point_speed is below 3.00, and the low-speed stretch began more than 1,800,000
    			// ms (30 minutes) ago. Neither setting branch clears the other flag; only the
    			// final else clears both.
    			mEditor.putBoolean("ped_ind",true);
                mEditor.commit();  
	    	}	    		 
	    	 else
	    	 {
	    		 mEditor.putBoolean("bad_gps_ind",false);
	             mEditor.putBoolean("ped_ind",false);
	             mEditor.commit(); 
	    	 }   
	    	 
    		// Fallback used only for TRIGGER_TYPE_ROADSTER during an active recording with either
    		// indicator raised. It clears both indicators, marks a manual stop, restamps
    		// previous_point_timestamp and broadcasts ACTION_CUSTOM_INTENT1, which the handler
    		// above processes when the broadcast is delivered here.
    		if (    	(last_defense_activated) 
	    		 	&& 	( myLocation.getInt("trigger_type",TRIGGER_TYPE_NONE) == TRIGGER_TYPE_ROADSTER )  
	    		 	&&  (   (myLocation.getBoolean("bad_gps_ind", false)) || (myLocation.getBoolean("ped_ind", false))   )
	    		 	&&  (   (myLocation.getBoolean("flag_onService", false))     ) )
	    	{
	      	    mEditor.putBoolean("manually_stop_ind",true);
	          	mEditor.putBoolean("bad_gps_ind",false); 
	          	mEditor.putBoolean("ped_ind",false);
	          	mEditor.putLong("previous_point_timestamp",System.currentTimeMillis());
				mEditor.commit();
	      	    
	      	    Intent intent_to_launch_dock_out1 = new Intent(ACTION_CUSTOM_INTENT1);   
				ctx.sendBroadcast(intent_to_launch_dock_out1);
    		}
       }
   }
       
   /**
    * Cancels all of this app's notifications first, so whatever was showing is replaced by this
    * one under the fixed id 9. The caller's defaults and flags are OR-ed onto the values the
    * constructor sets.
    */
   public static void sendNotification(Context context, CharSequence tickerText,
		    CharSequence contentTitle, CharSequence contentText, 
		    int icon_rsrc_id, Intent notificationIntent, int default_set, int flag) 
   {
		    String ns = Context.NOTIFICATION_SERVICE;
		    NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);
		    mNotificationManager.cancelAll();
		        
		    int icon = icon_rsrc_id;
		    long when = System.currentTimeMillis();
		        
		    Notification notification = new Notification(icon, tickerText, when);
		    
		    PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
		    notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
		    
		    notification.defaults |=( default_set );
		    notification.flags |= flag;
		    
			int MY_NOTICICATION_ID = 9;
			mNotificationManager.notify(MY_NOTICICATION_ID, notification);
    }
   
   /**
    * Same as sendNotification but with a caller-chosen id; it still cancels all notifications
    * first, not just the one with that id.
    */
   public static void sendNotificationID(Context context, CharSequence tickerText,
		    CharSequence contentTitle, CharSequence contentText, 
		    int icon_rsrc_id, Intent notificationIntent, int default_set, int flag, int id) 
   {
		    String ns = Context.NOTIFICATION_SERVICE;
		    NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);
		    mNotificationManager.cancelAll();
		        
		    int icon = icon_rsrc_id;
		    long when = System.currentTimeMillis();
		        
		    Notification notification = new Notification(icon, tickerText, when);
		    
		    PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
		    notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
		    
		    notification.defaults |=( default_set );
		    notification.flags |= flag;
		    
			int MY_NOTICICATION_ID = id;
			mNotificationManager.notify(MY_NOTICICATION_ID, notification);
    }
   
   public static void cancelAllNotification(Context context)
   {
	    String ns = Context.NOTIFICATION_SERVICE;
	    NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);
	    mNotificationManager.cancelAll();
   }
   
   /**
    * Unlike cancelAllNotification, removes only the notification with the given id.
    */
   public static void cancelNotificationID(Context context, int id)
   {
	    String ns = Context.NOTIFICATION_SERVICE;
	    NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);
	    mNotificationManager.cancel(id);
   }
    
    /**
     * A slot counts as free when its p_i_valid flag is true or has never been written (default
     * true); LaunchService sets it false after filling the slot. The first free slot, lowest index
     * first, is returned at once.
     */
    public static int obtain_index_from_pool(Context context)
    {
    	byte index_valid = 0;
    	Long time_stamp_the_earliest = 0L;
    	Long time_stamp_i = time_stamp_the_earliest;
    	boolean valid = false;
    	SharedPreferences myLocation = context.getSharedPreferences("loc_ref",Context.MODE_PRIVATE);
    	
    	for (byte i=0; i < PARKING_STORAGE_DEPTH; i++)
        {
        		valid = myLocation.getBoolean("p_"+i   +"_valid", true);
        		if (valid)
        		{
        			index_valid = i;
        			return index_valid;
        		}
        }
    	
    	// No free slot: reuse the oldest unprotected one
    	if (!valid)
    	{
    		// Reached only when every slot reports valid false. This pass seeds the search with
    		// the first unprotected slot and then ends the loop by setting j to the bound; if
    		// every slot is protected, index 0 is returned.
    		for (byte j=0; j < PARKING_STORAGE_DEPTH; j++) 
            {
            		boolean is_protected = myLocation.getBoolean("p_"+j   +"_protected", false);
            		if (!is_protected)
            		{
            			time_stamp_the_earliest = myLocation.getLong("p_"+j   +"_time_stamp", 0);
            			index_valid = j;
            			j = PARKING_STORAGE_DEPTH;		
            		}
            }
    		
        	// Keeps the unprotected slot with the strictly smallest time stamp, so ties go to the
        	// lower index. Example: slot 0 protected, slot 1 at 500, slot 2 at 300 gives a seed of
        	// 1 and a result of 2.
        	for (byte i=0; i < PARKING_STORAGE_DEPTH; i++)
            {
        		boolean is_protected = myLocation.getBoolean("p_"+i   +"_protected", false);
        		if (!is_protected)
        		{
            		time_stamp_i = myLocation.getLong("p_"+i   +"_time_stamp", 0);
            		if (time_stamp_i < time_stamp_the_earliest && !is_protected){
            			time_stamp_the_earliest = time_stamp_i;
            			index_valid = i;
            		}       			
        		}
        	}
    	}
    	return index_valid;
    }
    
    /**
     * Deletes only the direct entries of the directory; a directory that does not exist is left
     * alone. File.delete returns false without throwing for a non-empty subdirectory, so such a
     * subdirectory stays.
     */
    public static void fileUnderDir_clean_all(String str_dir_path)
    {
    	File dir_path = new File(str_dir_path);
    	if (dir_path.exists())
    	{
    		File[] fileList = dir_path.listFiles();
    	
    		for ( int i=0; i<fileList.length; i++ ) 
		    {
    			fileList[i].delete();
		    }
    	}
    }
    
    /**
     * Returns true only for MEDIA_MOUNTED; a read-only mount counts as unusable.
     */
    static boolean sd_storage_check() {
        String state = Environment.getExternalStorageState();
        boolean mExternalStorageWriteable, mExternalStorageAvailable;
        
        if (Environment.MEDIA_MOUNTED.equals(state)) {
        	mExternalStorageAvailable = mExternalStorageWriteable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            mExternalStorageAvailable = true;
            mExternalStorageWriteable = false;
        } else {
        	mExternalStorageAvailable = mExternalStorageWriteable = false;
        }
        return (mExternalStorageAvailable && mExternalStorageWriteable);
    }
    
	/**
	 * Expects gps_back_retrive_info to be already allocated with at least 5 rows of 400 columns;
	 * both callers allocate it just before.
	 */
	public static void initGPSWindowArray()
	{
		for (int i=0; i<PARKING_BACK_RETRIVE_DEPTH; i++)
		{
			gps_back_retrive_info[0][i] = 0;
			gps_back_retrive_info[1][i] = 0;
			gps_back_retrive_info[2][i] = -1;
			gps_back_retrive_info[3][i] = -1;
			gps_back_retrive_info[4][i] = -1;
		}
	}
	
	public static void initSpeedIndexWindowArray()
	{
		for (int i=0; i<PARKING_SPEED_INDEX_RETRIVE_DEPTH; i++)
		{
			gps_back_retrive_speed[i] = 0;
		}
	}
	
    /**
     * Starts at the newest entry (backRetriveCounter-1) and follows the row-3 links backwards. It
     * returns the first linked entry whose row-2 time is at least 30 units older, or the last
     * entry reached before a link leads to an entry with time -1. backRetriveCounter must be at
     * least 1, and each row-3 value visited must be a valid column index.
     */
    static int retrivingIndexByTime()
    {
    	int ret_value = backRetriveCounter-1;
    	int indexOnShift = backRetriveCounter-1;
    	int timeEllapsed = 0;
    	// Walk back along the chain of previous indexes until the time window is covered
    	while (timeEllapsed < PARKING_BACK_RETRIVE_TIMER_PERIOD && indexOnShift != backRetriveCounter)
    	{
    		// Example: newest index 9 at time 100 links to 8 at time 80, an elapsed time of 20, so
    		// the walk moves to 8. Index 8 links to 7 at time 65, an elapsed time of 35, so 7 is
    		// returned.
    		if ( gps_back_retrive_info[2][gps_back_retrive_info[3][indexOnShift]] != -1 )
    		{
    			timeEllapsed = gps_back_retrive_info[2][backRetriveCounter-1] - gps_back_retrive_info[2][gps_back_retrive_info[3][indexOnShift]];
    			if ( timeEllapsed >= PARKING_BACK_RETRIVE_TIMER_PERIOD)
    			{
    				ret_value = gps_back_retrive_info[3][indexOnShift];
    				break;
    			}
    			else
    			{
    				indexOnShift = gps_back_retrive_info[3][indexOnShift];
    			}
    		}
    		else
    		{
    			ret_value = indexOnShift;
    			break;
    		}
    	}
    	return ret_value;
    }
	
	/**
	 * The cast to int loses nothing for micro-degree values, because 180,000,000 is below 2^31.
	 */
	public static void unifyingInitGPS(SharedPreferences mLocation)
	{
		int lat_latest_e6 = (int) mLocation.getLong("lat_latest", 0);
        int lon_latest_e6 = (int) mLocation.getLong("lon_latest", 0);
        
		SharedPreferences.Editor mEditor = mLocation.edit();
		
		mEditor.putLong("lat_latest_2",lat_latest_e6);
		mEditor.putLong("lon_latest_2",lon_latest_e6);
		
		mEditor.putLong("lat_latest_3",lat_latest_e6);
		mEditor.putLong("lon_latest_3",lon_latest_e6);
		
		mEditor.putLong("lat_latest_4",lat_latest_e6);
		mEditor.putLong("lon_latest_4",lon_latest_e6);
		
		mEditor.commit();
	}
	
    /**
     * Started after recording ends. It converts the last stored fix into the current parking
     * position and a pool slot, optionally starts the timer-1 chain for ROADSTER triggers, resets
     * trigger state, and stops itself two seconds later.
     */
    public static class LaunchService extends Service
    {
    	
    	/**
    	 * 330,000 ms (5.5 minutes), compared by the screen-on handler against the time elapsed
    	 * since di_timer_start_time.
    	 */
    	static final long DI_DELAY_T1_DURATION = 330000;
    	static final long GPS_TRACKING_SECURE_T2_DURATION = 120000;
    	
    	static Location endPosition_l;
    	static Location startPosition_l;
    	
    	long timeInMillis1;
    	int day1, month1, year1; 
		int dow1, dom1, doy1, hour1, minute1, second1; 
		String str_day1, str_month1, str_hour1, str_minute1, str_second1;
		
		Timer timer1;
		Timer timer2;
		
    	long period_accepted = 1*60*1000;
    	
    	/**
    	 * locality_parking is written as the slot's locality when the slot is saved.
    	 */
    	String city_parking = "";
    	String state_parking = "";
    	String country_parking = "";
    	String locality_parking = "";
         
    	/**
    	 * Opened in append mode by onStartCommand only when log_enabled is set and external
    	 * storage is writable.
    	 */
    	FileOutputStream outStream_log_launchService = null;
    	String sd_file_folder1 = "/sdcard/carfindermeta/log/";
    	String file_launchServiceLog = "";
    	
    	private String str_split1 = ",";
    	
		/**
		 * Each handler queues one timer's runnables on the looper of the thread that created the
		 * service.
		 */
		private Handler mDockInDelayTimerHandler = new Handler();
		private Handler mGPSTrackingTimerHandler = new Handler();
		
		ScreenOnOff_Monitor_Receiver mScreenOnOff_Monitor_Receiver;
		
		float distanceCheck_l = 0;
		
		/**
		 * Sets bt_di_timer_on, which keeps the car-dock path from stopping this service. Both
		 * posts use the same 100 ms delay on one handler, so mTimer1ResetTask, posted first, runs
		 * before mResetTimer1Task.
		 */
		private void timer1Started()
		{
			timer1Reset();
			
			SharedPreferences mLocation_2 = getSharedPreferences("loc_ref",MODE_PRIVATE);
		    SharedPreferences.Editor mEditor = mLocation_2.edit();
			
			mEditor.putBoolean("bt_di_timer_on",true);
			mEditor.commit();
			
			mDockInDelayTimerHandler.removeCallbacks(mResetTimer1Task);
			mDockInDelayTimerHandler.postDelayed(mResetTimer1Task, 100);  
		}
		
		/**
		 * Removing the runnable before re-posting means repeated calls leave only one pending run;
		 * timer1Expired, timer2Reset and timer2Expired follow the same pattern.
		 */
		private void timer1Reset()
		{
			mDockInDelayTimerHandler.removeCallbacks(mTimer1ResetTask);
			mDockInDelayTimerHandler.postDelayed(mTimer1ResetTask,100);
		}
		
		final void timer1Expired()
		{
			mDockInDelayTimerHandler.removeCallbacks(mTimer1ExpTask);
			mDockInDelayTimerHandler.postDelayed(mTimer1ExpTask, 100);
		}
		
		/**
		 * As with timer1Started, the reset task is queued before the start task on the same
		 * handler with the same delay, so the reset runs first.
		 */
		private void timer2Started()
		{
			timer2Reset();
			mGPSTrackingTimerHandler.removeCallbacks(mResetTimer2Task);
			mGPSTrackingTimerHandler.postDelayed(mResetTimer2Task, 100);  
		}
			
		final void timer2Reset()
		{
			mGPSTrackingTimerHandler.removeCallbacks(mTimer2ResetTask);
			mGPSTrackingTimerHandler.postDelayed(mTimer2ResetTask, 100);
		}
		
		final void timer2Expired()
		{
			mGPSTrackingTimerHandler.removeCallbacks(mTimer2ExpTask);
			mGPSTrackingTimerHandler.postDelayed(mTimer2ExpTask, 100);
		}
		
		/**
		 * Called on a live instance and uses the static ctx. It stops this service and any
		 * recording, saves the previous parking fields into backup_* keys, resets buffers and keys
		 * like the car-dock path, records di_start_time, and then starts recording and timer 2.
		 */
		public void startGPStrackingService()
		{
			SharedPreferences myLocation = ctx.getSharedPreferences("loc_ref",MODE_PRIVATE);
			SharedPreferences.Editor mEditor = myLocation.edit();
			mEditor.putBoolean("bt_di_buffered", true);
			
			Intent serviceIntent_to_stop = new Intent(ctx,LaunchService.class);
			ctx.stopService(serviceIntent_to_stop);
			
			Intent serviceIntent_to_start = new Intent(ctx,gpsRecordingService.class);
			ctx.stopService(serviceIntent_to_start);
			
			mEditor.putBoolean("flag_onService", true);
			mEditor.putBoolean("dock_activated", true);
			mEditor.putBoolean("wait_for_gps", true);
			mEditor.commit();
			
			first_time = true;
			low_accuracy_counter1 = 0;
			high_accuracy_counter1 = 0;
			gps_counter = 0;
			my_average_speed = 0;
			
			// The backup must be committed before the lines below zero lat_latest/lon_latest and
			// parking_set.
			mEditor.putLong("backup_latest_lat", myLocation.getLong("lat_latest", 0));
			mEditor.putLong("backup_latest_lon", myLocation.getLong("lon_latest", 0));
			mEditor.putLong("backup_latest_lat_3", myLocation.getLong("lat_latest_3", 0));
			mEditor.putLong("backup_latest_lon_3", myLocation.getLong("lon_latest_3", 0));
			mEditor.putBoolean("backup_parking_set", myLocation.getBoolean("parking_set", false));
			mEditor.commit();
			
			mEditor.putBoolean("parking_set",false);
			mEditor.putLong("lat_latest",0);
			mEditor.putLong("lon_latest",0);
			mEditor.putBoolean("manually_stop_ind",false);
			mEditor.putLong("point_timestamp",System.currentTimeMillis());
			mEditor.putLong("previous_point_timestamp",System.currentTimeMillis());
			mEditor.putLong("time_stamp_lowspeek_start",System.currentTimeMillis());
			mEditor.commit();
			
			indexRetrived = 0;
			backRetriveCounter = 0;
			
			gps_back_retrive_info = new int[PARKING_SPEED_INDEX_RETRIVE_DEPTH][PARKING_BACK_RETRIVE_DEPTH];
			initGPSWindowArray();
			
			gps_back_retrive_speed = new int[PARKING_SPEED_INDEX_RETRIVE_DEPTH];
			initSpeedIndexWindowArray();
			
			mEditor.putInt("index_latest_2",-1);
			mEditor.putInt("index_latest_3",-1);
			mEditor.putInt("index_latest_4",-1);
			mEditor.commit();
			
			unifyingInitGPS(myLocation);
			
			mEditor.putBoolean("in_gps_recording",true);
			mEditor.putLong("di_start_time",System.currentTimeMillis());
			mEditor.putFloat("average_speed",0);
			mEditor.commit();
			
			ctx.startService(serviceIntent_to_start);
			timer2Started();
		}
		
	    /**
	     * Records screen off/on times. On screen-on, if a DI timer is running (di_timer_start_time
	     * nonzero) and more than 330,000 ms have passed, it clears the start time and queues a
	     * timer-1 reset followed by the expiry task. Example: timer started at 0 and screen on at
	     * 400,000 gives 400,000 > 330,000, so the timer expires.
	     */
	    final class ScreenOnOff_Monitor_Receiver extends BroadcastReceiver {
	        @Override
	        public void onReceive(Context context, Intent intent) {
	            String action = intent.getAction();

	            SharedPreferences mLocationInfo =  getSharedPreferences("loc_ref",MODE_PRIVATE);
				SharedPreferences.Editor mEditor = mLocationInfo.edit();
				if (Intent.ACTION_SCREEN_OFF.equals(action)) 
				{
					mEditor.putLong("screen_off_time", System.currentTimeMillis());
					mEditor.commit();
				}
	            else if (Intent.ACTION_SCREEN_ON.equals(action)) 
	            {
	            	mEditor.putLong("screen_on_time", System.currentTimeMillis());
					mEditor.commit();
					
	            	if (mLocationInfo.getLong("di_timer_start_time", 0) != 0 )
	            	{
	            		long di_t_elapsed = mLocationInfo.getLong("screen_on_time", 0) - mLocationInfo.getLong("di_timer_start_time", 0);
	            		if ( di_t_elapsed > DI_DELAY_T1_DURATION )
	    	            {
	            			mEditor.putLong("di_timer_start_time",0);
	            			mEditor.commit();
	            			
	            			timer1Reset();
	            			timer1Expired();
	            		}
	            	}
	            }
	        }
	    }
	    
	    private Runnable mResetTimer1Task = new ScreenMonitorStarter(this);
		
		private Runnable mTimer1ExpTask = new BtDisconnectHandler(this);
		
		private Runnable mTimer1ResetTask = new CancelTimer1Task(this);
		
		private Runnable mResetTimer2Task = new Timer2Starter(this);
		
		private Runnable mTimer2ExpTask = new Timer2ResetHandler(this);
		
		private Runnable mTimer2ResetTask = new CancelTimer2Task(this);
        
	    /**
	     * Clears parking_set, then saves a parking spot only if a usable latest fix exists. It
	     * always finishes by clearing flag_onService, setting flag_justDockOut and resetting the
	     * trigger state.
	     */
	    @Override
	    public int onStartCommand(Intent intent, int flags, int startId) 
	    {
	    	SharedPreferences mLocation = getSharedPreferences("loc_ref",MODE_PRIVATE);
	    	SharedPreferences.Editor mEditor = mLocation.edit();
	        mEditor.putBoolean("parking_set",false);
	        mEditor.commit();
	    	
			if ( log_enabled && sd_storage_check()){
	        	File dir_path = new File(sd_file_folder1);
	        	if (!(dir_path.exists()))
	        	{
	        		dir_path.mkdirs();
	        	}
	        	
	        	currentTimeStamp1();
	        	
				try {
					// The log name is the four-digit year plus zero-padded month, day, hour,
					// minute and second, followed by a weekday digit from 0 (Sunday) to 6.
					file_launchServiceLog = year1 + str_month1 + str_day1 + str_hour1 + str_minute1 + str_second1 + dow1;
					outStream_log_launchService = new FileOutputStream(sd_file_folder1+file_launchServiceLog+"_launch.txt" ,true);
				} catch (FileNotFoundException e) 
	    		{
					e.printStackTrace();
				}
			}
			
			// For a ROADSTER trigger, stamps di_timer_start_time so the screen-on receiver can
			// measure the 330,000 ms window, then starts timer 1.
			if (mLocation.getInt("trigger_type",TRIGGER_TYPE_NONE) == TRIGGER_TYPE_ROADSTER)
			{
				mEditor.putLong("di_timer_start_time",System.currentTimeMillis());
				mEditor.commit();
				
				timer1Started();
			}
			
	        // Proceeds only when a latest latitude has ever been stored.
	        if (mLocation.contains("lat_latest") && mLocation.contains("lat_latest"))
	        {
	            int lat_latest_e6 = 0;
	            int lon_latest_e6 = 0;
	            
	            // Without a manual stop, the latest fix is used as is.
	            if (mLocation.getBoolean("manually_stop_ind", false) != true )
	            {
	            	lat_latest_e6 = (int) (mLocation.getLong("lat_latest", 0));
	            	lon_latest_e6 = (int) (mLocation.getLong("lon_latest", 0));
	            }
	            else
	            {
	            	// Cleared here so the next start takes the plain path unless a stop is flagged
	            	// again.
	            	mEditor.putBoolean("manually_stop_ind",false);
	            	mEditor.commit();
	            	
	            	// Pick the stored point depending on how far the latest fix drifted
	            	startPosition_l = new Location("location");
	                endPosition_l = new Location("location");
	                startPosition_l.setLatitude(mLocation.getLong("lat_latest_3", 0)/1e6);
	                startPosition_l.setLongitude(mLocation.getLong("lon_latest_3", 0)/1e6);	                
	                endPosition_l.setLatitude(mLocation.getLong("lat_latest", 0)/1e6);
	                endPosition_l.setLongitude(mLocation.getLong("lon_latest", 0)/1e6);      
	                distanceCheck_l = startPosition_l.distanceTo(endPosition_l);
	            	
	            	// Distances are in meters, as returned by Location.distanceTo. Up to 15 m uses
	            	// the _4 point, more than 15 and up to 30 m uses the latest fix, and beyond
	            	// that uses the _3 point. Example: _3 and latest 22 m apart, so the latest fix
	            	// is used.
	            	if  (distanceCheck_l <= 15)
					{
			        	lat_latest_e6 = (int)mLocation.getLong("lat_latest_4", 0);
			        	lon_latest_e6 = (int)mLocation.getLong("lon_latest_4", 0); 
					}
	            	else if  (distanceCheck_l <= 30 && distanceCheck_l > 15)
	            	{
	            		lat_latest_e6 = (int)mLocation.getLong("lat_latest", 0);
			        	lon_latest_e6 = (int)mLocation.getLong("lon_latest", 0);
	            	}
	            	else 
	            	{
            			lat_latest_e6 = (int)mLocation.getLong("lat_latest_3", 0);
		            	lon_latest_e6 = (int)mLocation.getLong("lon_latest_3", 0);
	            	}
	            }
                
                if (log_enabled)
                {
	                currentTimeStamp1();
	                
                	if (sd_storage_check())
		    		{
	               	    String log_info = "\n#The latest lat,lon: " + year1 + str_split1 + str_month1 + str_split1 + str_day1 + str_split1 + str_hour1 + str_split1 + str_minute1 + str_split1 + str_second1 + str_split1 + lat_latest_e6 + str_split1 + lon_latest_e6;
	    				byte[] fileContent = log_info.getBytes();
	   		           	
		    		           	try {
		    						outStream_log_launchService.write(fileContent);
		    						outStream_log_launchService.flush();
		    					} catch (IOException e) {e.printStackTrace();}
		    		}
                }
                    
                // A 0/0 pair is the "no fix" marker written at session start, so no parking spot
                // is saved.
                if (    lat_latest_e6 == 0
                	 && lon_latest_e6 == 0	
                	)
                {
		    		mEditor.putBoolean("parking_set",false);
			        mEditor.commit();
			        
			        if (log_enabled)
	                {
		                currentTimeStamp1();
		                
	                	if (sd_storage_check())
			    		{
		               	    String log_info = "\n#Both lat lon are 0s! ";
		    				byte[] fileContent = log_info.getBytes();
		   		           	
			    		           	try {
			    						outStream_log_launchService.write(fileContent);
			    						outStream_log_launchService.flush();
			    					} catch (IOException e) {e.printStackTrace();}
			    		}
	                }
                }
                else
                {
	                // Becomes the current parking spot; time_stamp is copied from
	                // time_stamp_latest and is read again below for the slot.
	                mEditor.putLong("lat_parking", lat_latest_e6);
	                mEditor.putLong("lon_parking", lon_latest_e6);
                        
	            	mEditor.putBoolean("parking_set",true);
	            	
	                mEditor.putLong("time_stamp", mLocation.getLong("time_stamp_latest", 0));
	            	
                	mEditor.putBoolean("protected", false);
                    mEditor.commit();
					
                	if (log_enabled)
	                {
		                currentTimeStamp1();
		                
	                	if (sd_storage_check())
			    		{
		               	    int lat_parking_e6 = (int) mLocation.getLong("lat_parking", 0);
		                    int lon_parking_e6 = (int) mLocation.getLong("lon_parking", 0);
		                    
		               	    String log_info = "\n#Parking lat,lon from the latest: " + year1 + str_split1 + str_month1 + str_split1 + str_day1 + str_split1 + str_hour1 + str_split1 + str_minute1 + str_split1 + str_second1 + str_split1 + lat_parking_e6 + str_split1 + lon_parking_e6;
		   				    byte[] fileContent = log_info.getBytes();
		              		           	
			    		           	try {
			    						outStream_log_launchService.write(fileContent);
			    						outStream_log_launchService.flush();
			    					} catch (IOException e) {e.printStackTrace();}
			    		}
	                }
                        
					File dir_path;
					// The slot is marked free-looking (valid true) while it is being set up; it is
					// marked occupied (valid false) once its data is written below.
					int valid_index = obtain_index_from_pool(this);
					
					mEditor.putBoolean("p_"+valid_index+"_valid", true);
					mEditor.putBoolean("p_"+valid_index+"_protected", false);
					mEditor.putString("p_"+valid_index+"_cust_name", "n/a");
					mEditor.putString("sd_path", "/sdcard/carfindermeta/p_"+valid_index+"/");
					mEditor.putInt("on_stage_index", valid_index);
					mEditor.putInt("index_the_latest", valid_index);
					
					mEditor.commit();					
            		
					// Makes the slot's directory when storage is writable; otherwise it shows an
					// auto-cancelling warning with the sound default.
					if (sd_storage_check())
	    		    {
		    		    dir_path = new File("/sdcard/carfindermeta/p_"+valid_index+"/");
					    if(!dir_path.exists())
					    	dir_path.mkdirs();
	    		    }
	    		    else
	    		    {
	            		cancelAllNotification(this);
	            		
	            		int notification_flags = Notification.FLAG_AUTO_CANCEL;
	            		int default_set = Notification.DEFAULT_SOUND;
	            		sendNotification(this, "Motorola Car Finder Warning -", "Not able to access SD card:", "Please re-check your SD card mounting...", R.drawable.hdpi_ic_status_alert,new Intent(), default_set, notification_flags);
	            		manualNotification = false;
	    		    }
		    		
	            	// Removes files left from an earlier parking spot in a reused slot; with
	            	// storage unmounted the directory does not exist and nothing happens.
	            	fileUnderDir_clean_all("/sdcard/carfindermeta/p_"+valid_index+"/");
	            	
	            	// valid false marks the slot occupied, so obtain_index_from_pool skips it
	            	// until every slot is occupied.
	            	mEditor.putBoolean("p_"+valid_index+"_valid", false);
					mEditor.putLong("p_"+valid_index+"_lat_parking", lat_latest_e6);
	    			mEditor.putLong("p_"+valid_index+"_lon_parking", lon_latest_e6);
	    			mEditor.putBoolean("p_"+valid_index+"_parking_set", true);
	    			Long time_stamp_recorded = mLocation.getLong("time_stamp", 0);
	    		    mEditor.putLong("p_"+valid_index+"_time_stamp", time_stamp_recorded);
	    		    mEditor.putString("p_"+valid_index+"_sd_path", "/sdcard/carfindermeta/p_"+valid_index+"/");

        		    mEditor.putString("p_"+valid_index+"_locality", locality_parking);
    	            mEditor.putBoolean("p_"+valid_index+"_protected", false);
    	            
    			    mEditor.commit();
    			        
    			    if (log_enabled)
	                {
		                currentTimeStamp1();
		                
	                	if (sd_storage_check())
			    		{
		               	    int lat_parking_e6 = (int) mLocation.getLong("lat_parking", 0);
		                    int lon_parking_e6 = (int) mLocation.getLong("lon_parking", 0);
		               	    
		               	    String log_info = "\n#Parking array: " + year1 + str_split1 + str_month1 + str_split1 + str_day1 + str_split1 + str_hour1 + str_split1 + str_minute1 + str_split1 + str_second1 + str_split1 + lat_parking_e6 + str_split1 + lon_parking_e6;
		               	    log_info += "\n" +  "valid_index; " + valid_index + str_split1 + mLocation.getBoolean("p_"+valid_index+"_valid", false) + str_split1 + mLocation.getBoolean("p_"+valid_index+"_protected", false) + str_split1 + mLocation.getString("p_"+valid_index+"_cust_name", "na") + str_split1 + mLocation.getString("sd_path", "na") + str_split1 + mLocation.getInt("on_stage_index", 0) + str_split1 + mLocation.getInt("index_the_latest", 0) + str_split1 + mLocation.getBoolean("p_"+valid_index+"_valid", false) + str_split1 + mLocation.getLong("p_"+valid_index+"_lat_parking", 0) + str_split1 + mLocation.getLong("p_"+valid_index+"_lon_parking", 0) + str_split1 + mLocation.getBoolean("p_"+valid_index+"_parking_set", false) + str_split1 + mLocation.getLong("p_"+valid_index+"_time_stamp", 0) + str_split1 + mLocation.getString("p_"+valid_index+"_sd_path", "na") + str_split1 + mLocation.getString("p_"+valid_index+"_locality", "na") + str_split1 + mLocation.getBoolean("p_"+valid_index+"_protected", false) + str_split1;
		               	    
		    				byte[] fileContent = log_info.getBytes();
		   		           	
			    		           	try {
			    						outStream_log_launchService.write(fileContent);
			    						outStream_log_launchService.flush();
			    					} catch (IOException e) {e.printStackTrace();}
			    		}
	                }
                }
	        }
	        else
	        {
	        	mEditor.putBoolean("parking_set",false);
		        mEditor.commit();	
		    
		        if (log_enabled)
                {
	                currentTimeStamp1();
	                
                	if (sd_storage_check())
		    		{
	               	    String log_info = "\n#Both lat lon are never received! ";
	    				byte[] fileContent = log_info.getBytes();
	   		           	
		    		           	try {
		    						outStream_log_launchService.write(fileContent);
		    						outStream_log_launchService.flush();
		    					} catch (IOException e) {e.printStackTrace();}
		    		}
                }
		    		
		    	if (outStream_log_launchService != null) {
                    try {
                    	outStream_log_launchService.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
	        }

	        // Done on every path, so the ALARM_CHECK block sees recording as inactive and undock
	        // events find no trigger set.
	        mEditor.putBoolean("flag_onService", false);
			mEditor.putBoolean("flag_justDockOut", true);
			
			mEditor.putInt("bt_trigger_counter",0);
    		mEditor.putInt("trigger_type",TRIGGER_TYPE_NONE);
			
			mEditor.commit();
	        
	        // stopSelf runs two seconds later on a Timer thread. With START_REDELIVER_INTENT, if
	        // the process dies before then, the system restarts the service and delivers the
	        // intent again, so this method runs once more.
	        Timer testTimer = new Timer();
            testTimer.schedule(
	    			new TimerTask() {
		    	        public void run() {
		                    stopSelf();        
		    	        }
            }
                , 2000);
	        
	        return Service.START_REDELIVER_INTENT;
		}
	    
	    @Override
		public void onDestroy() 
	    {    		
	       super.onDestroy();
	    }

	    @Override
	    public IBinder onBind(Intent arg0) {
		return null; }
	    
	    /**
	     * Calendar.MONTH is zero-based, hence the +1. DAY_OF_WEEK-1 maps Sunday to 0 and Saturday
	     * to 6. Values up to 9 are zero-padded, so minute 7 becomes "07".
	     */
	    public void currentTimeStamp1()
	    {
	    	Calendar cal = Calendar.getInstance();
	    	timeInMillis1 = cal.getTimeInMillis();
	    	day1 = cal.get(Calendar.DAY_OF_MONTH);
	    	month1 = cal.get(Calendar.MONTH) + 1;
	    	year1 = cal.get(Calendar.YEAR);
	    	dow1 = cal.get(Calendar.DAY_OF_WEEK) - 1;
	    	dom1 = cal.get(Calendar.DAY_OF_MONTH);
	    	doy1 = cal.get(Calendar.DAY_OF_YEAR);
	    	hour1 = cal.get(Calendar.HOUR_OF_DAY);
	    	minute1 = cal.get(Calendar.MINUTE);
	    	second1 = cal.get(Calendar.SECOND);
	    	
	    	if (month1 <= 9) str_month1 = "0" + month1; else str_month1 = "" + month1;
	    	if (day1 <= 9) str_day1 = "0" + day1; else str_day1 = "" + day1;
	    	if (hour1 <= 9) str_hour1 = "0" + hour1; else str_hour1 = "" + hour1;
	    	if (minute1 <= 9) str_minute1 = "0" + minute1; else str_minute1 = "" + minute1;
	    	if (second1 <= 9) str_second1 = "0" + second1; else str_second1 = "" + second1;
	    }
    }
    
    /**
     * Keeps Bluetooth connection and adapter-state listeners registered and arms the repeating
     * ALARM_CHECK broadcast that onReceive handles; onDestroy undoes both.
     */
    public static class MonitorBTconn extends Service
    {
    	PendingIntent alarmIntent;
    	AlarmManager alarms;
    	
    	private final BroadcastReceiver mBT_Monitor_Receiver = new BluetoothStateReceiver(this);
    	
    	@Override
    	public void onCreate()
    	{
    		alarms = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
    		String ALARM_ACTION = "com.motorola.cp.carfinder.action.ALARM_CHECK";
    		Intent intentToFire = new Intent(ALARM_ACTION);
    		// Built once per service instance, so onDestroy cancels the same PendingIntent that
    		// onStartCommand armed.
    		alarmIntent = PendingIntent.getBroadcast(this, 0, intentToFire, 0);
    	}
    	
    	@Override
    	public int onStartCommand(Intent intent, int flags, int startId)
    	{
    		IntentFilter filter1 = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
    		IntentFilter filter3 = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
    		IntentFilter filter4 = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
    		registerReceiver(mBT_Monitor_Receiver, filter1);
    		registerReceiver(mBT_Monitor_Receiver, filter3);
    		registerReceiver(mBT_Monitor_Receiver, filter4);
    		
    		int alarmType = AlarmManager.ELAPSED_REALTIME_WAKEUP;
    		long timeToRefresh = SystemClock.elapsedRealtime() + 120000;
    		// Wakes the device after 120,000 ms of elapsed realtime and then every 120,000 ms.
    		// Arming with the same PendingIntent replaces the earlier alarm instead of adding a
    		// second one.
    		alarms.setRepeating(alarmType, timeToRefresh, 120000, alarmIntent);
    		return Service.START_REDELIVER_INTENT;
    	}
    	
    	@Override
    	public void onDestroy()
    	{
    		if (mBT_Monitor_Receiver != null)
    		{
    			unregisterReceiver(mBT_Monitor_Receiver);
    		}
    		alarms.cancel(alarmIntent);
    		super.onDestroy();
    	}
    	
    	@Override
    	public IBinder onBind(Intent intent) {
    		return null;
    	}
    }
    
    /**
     * Each start detaches the previous call-state listener, if any, before attaching a new
     * CallStateListener that writes through its own preferences editor.
     */
    public static class PhoneStateMonitorService extends Service
    {
    	@Override
    	public int onStartCommand(Intent intent, int flags, int startId)
    	{
    		SharedPreferences mLocation = getSharedPreferences("loc_ref",MODE_PRIVATE);
    		final SharedPreferences.Editor mEditor = mLocation.edit();
    		srvcName = Context.TELEPHONY_SERVICE;
    		telephoneyManager = (TelephonyManager) getSystemService(srvcName);
    		if (phoneStateListener != null)
    			telephoneyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
    		phoneStateListener = new CallStateListener(this, mEditor);
    		telephoneyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    		return Service.START_REDELIVER_INTENT;
    	}
    	
    	@Override
    	public void onDestroy()
    	{
    		telephoneyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
    		super.onDestroy();
    	}
    	
    	@Override
    	public IBinder onBind(Intent intent) {
    		return null;
    	}
    }
    
    /**
     * Holds a partial wake lock and receives GPS updates while a recording session is active. It
     * also schedules a relaunch task every five minutes, and on destroy removes updates, clears
     * flag_onService and releases the lock.
     */
    public static class gpsRecordingService extends Service
    {
    	public static final String ACTION_SMS_SENT_GENERAL = "com.cptest.in_car_assist4.SMS_SENT_GENERAL_ACTION";
    	
    	long timeInMillis;
    	int day, month, year;
    	int dow, dom, doy, hour, minute, second;
    	String str_day, str_month, str_hour, str_minute, str_second;
    	
    	LocationListener locationListener;
    	LocationManager locationManager;
    	SharedPreferences myLocation1;
    	SharedPreferences myLocation2;
    	private PowerManager.WakeLock wakeLock;
    	
    	int step_duration = 0;
    	int step_size = 0;
    	long lastTimeStamp = 0;
    	int backup_startID = 0;
    	FileOutputStream outStream_log_gpsRecording = null;
    	String sd_file_folder = "/sdcard/carfindermeta/log/";
    	String file_gpsRecLog = "";
    	String str_split = ",";
    	final Handler handler = new Handler();
    	private final Timer timer = new Timer();
    	final Timer timerGPSrelaunch = new Timer();
    	boolean isRecording = false;
    	
    	/**
    	 * Scheduled by startLocationListeners to first run after 300,000 ms and then every 300,000
    	 * ms; timerGPSrelaunch is cancelled in onDestroy.
    	 */
    	private TimerTask reLaunchGPSRecordingService = new GpsRecordingRelaunchTask(this);
    	
    	void sendSMS(String my_sms) {}
    	
    	@Override
    	public int onStartCommand(Intent intent, int flags, int startId)
    	{
    		SharedPreferences mLocation = getSharedPreferences("loc_ref",MODE_PRIVATE);
    		SharedPreferences.Editor mEditor = mLocation.edit();
    		mEditor.putBoolean("flag_onService", true);
    		mEditor.commit();
    		
    		if (log_enabled_2 && sd_storage_check())
    		{
    			File dir_path = new File(sd_file_folder);
    			if (!(dir_path.exists()))
    			{
    				dir_path.mkdirs();
    			}
    			
    			currentTimeStamp();
    			
    			try {
    				file_gpsRecLog = year + str_month + str_day + str_hour + str_minute + str_second + dow;
    				outStream_log_gpsRecording = new FileOutputStream(sd_file_folder+file_gpsRecLog+"_record.txt" ,true);
    			} catch (FileNotFoundException e)
    			{
    				e.printStackTrace();
    			}
    		}
    		
    		// Stored so onDestroy can pass it to stopSelfResult.
    		backup_startID = startId;
    		startLocationListeners();
    		return Service.START_REDELIVER_INTENT;
    	}
    	
    	@Override
    	public void onDestroy()
    	{
    		locationManager.removeUpdates(locationListener);
    		
    		SharedPreferences mLocation = getSharedPreferences("loc_ref",MODE_PRIVATE);
    		SharedPreferences.Editor mEditor = mLocation.edit();
    		mEditor.putBoolean("flag_onService", false);
    		mEditor.commit();
    		
    		if (timerGPSrelaunch != null)
    		{
    			timerGPSrelaunch.cancel();
    			timerGPSrelaunch.purge();
    		}
    		
    		if (log_enabled_2 && outStream_log_gpsRecording != null)
    		{
    			try {
    				outStream_log_gpsRecording.close();
    			} catch (IOException e) {
    				e.printStackTrace();
    			}
    		}
    		
    		stopSelfResult(backup_startID);
    		isRecording = false;
    		releaseWakeLock();
    		super.onDestroy();
    	}
    	
    	@Override
    	public IBinder onBind(Intent intent) {
    		return null;
    	}
    	
    	/**
    	 * Acquires the wake lock before checking the provider. If GPS is off, it clears
    	 * notifications, posts GpsOffNotificationTask two seconds later with the location-settings
    	 * intent, and sets wait_for_gps. Updates are then requested in any case.
    	 */
    	private void startLocationListeners()
    	{
    		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    		final SharedPreferences new_mLocation = getSharedPreferences("loc_ref",MODE_PRIVATE);
    		SharedPreferences.Editor mEditor = new_mLocation.edit();
    		mEditor.putBoolean("flag_onService", true);
    		mEditor.commit();
    		
    		final Context context = getApplicationContext();
    		isRecording = true;
    		acquireWakeLock();
    		
    		if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
    		{
    			SharedPreferences onReceive_mLocation = context.getSharedPreferences("loc_ref",MODE_PRIVATE);
    			SharedPreferences.Editor mEditor11 = onReceive_mLocation.edit();
    			mEditor11.putBoolean("flag_onService", true);
    			mEditor11.commit();
    			
    			cancelAllNotification(context);
    			
    			final Intent notificationIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
    			Timer timer = new Timer();
    			timer.schedule(new GpsOffNotificationTask(this, notificationIntent), 2000);
    			
    			mEditor.putBoolean("wait_for_gps", true);
    			mEditor.commit();
    			first_time = true;
    		}
    		
    		locationListener = new GpsRecordingLocationListener(this, new_mLocation);
    		
    		step_duration = 3000;
    		step_size = 3;
    		// Asks for a GPS update at most every 3000 ms, and only after a movement of at least 3
    		// meters.
    		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, step_duration, step_size, locationListener);
    		timerGPSrelaunch.schedule(reLaunchGPSRecordingService, 300000, 300000);
    	}
    	
    	/**
    	 * Same as LaunchService.currentTimeStamp1, but fills this service's own fields.
    	 */
    	public void currentTimeStamp()
    	{
    		Calendar cal = Calendar.getInstance();
    		timeInMillis = cal.getTimeInMillis();
    		day = cal.get(Calendar.DAY_OF_MONTH);
    		month = cal.get(Calendar.MONTH) + 1;
    		year = cal.get(Calendar.YEAR);
    		dow = cal.get(Calendar.DAY_OF_WEEK) - 1;
    		dom = cal.get(Calendar.DAY_OF_MONTH);
    		doy = cal.get(Calendar.DAY_OF_YEAR);
    		hour = cal.get(Calendar.HOUR_OF_DAY);
    		minute = cal.get(Calendar.MINUTE);
    		second = cal.get(Calendar.SECOND);
    		
    		if (month <= 9) str_month = "0" + month; else str_month = "" + month;
    		if (day <= 9) str_day = "0" + day; else str_day = "" + day;
    		if (hour <= 9) str_hour = "0" + hour; else str_hour = "" + hour;
    		if (minute <= 9) str_minute = "0" + minute; else str_minute = "" + minute;
    		if (second <= 9) str_second = "0" + second; else str_second = "" + second;
    	}
    	
    	/**
    	 * A partial wake lock keeps the CPU running with the screen off. The lock is created once
    	 * and acquired only if not already held. A RuntimeException, such as a SecurityException
    	 * without the wake-lock permission, is swallowed and leaves recording running without the
    	 * lock.
    	 */
    	private void acquireWakeLock()
    	{
    		try {
    			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
    			if (pm != null)
    			{
    				if (wakeLock == null)
    				{
    					wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MCF_TAG");
    					if (wakeLock == null)
    					{
    						return;
    					}
    				}
    				if (!wakeLock.isHeld())
    				{
    					wakeLock.acquire();
    				}
    			}
    		} catch (RuntimeException e) {}
    	}
    	
    	/**
    	 * The field is set to null after release, so the next acquireWakeLock creates a fresh
    	 * lock.
    	 */
    	private void releaseWakeLock()
    	{
    		if (wakeLock != null && wakeLock.isHeld())
    		{
    			wakeLock.release();
    			wakeLock = null;
    		}
    	}
    	
    	/**
    	 * True from startLocationListeners until onDestroy.
    	 */
    	public boolean isRecording()
    	{
    		return isRecording;
    	}
    }
}
