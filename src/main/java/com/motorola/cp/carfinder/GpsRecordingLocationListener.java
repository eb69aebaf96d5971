/*
 * Turns each accurate GPS fix into parking-spot candidates kept in SharedPreferences.
 * onLocationChanged accepts only fixes taken while GPS is enabled, with non-zero coordinates and
 * accuracy under 10 m. For each one it posts status notifications, saves the latest position, the
 * speed history and a running average, and adds the fix to a ring buffer of latitude, longitude,
 * time of day, predecessor index and speed. From that buffer it derives a point chosen by time
 * (_2) and the latest moving point (_3), then walks back from _2 toward _3 to produce the _4
 * candidate. When the trigger type is roadster, the candidate also replaces lat_latest/lon_latest.
 * The provider callbacks reset first_time and the flag_onService/wait_for_gps flags, so the next
 * accepted fix announces that GPS was captured.
 */
package com.motorola.cp.carfinder;

import static com.motorola.cp.carfinder.MyBroadCastReceiver.*;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.format.Time;

import java.io.IOException;

/**
 * Counters, flags, the ring buffer and startPosition/endPosition are statically imported from
 * MyBroadCastReceiver, so they are static and shared by every instance of this listener.
 */
class GpsRecordingLocationListener implements LocationListener
    {   

    	/**
    	 * Preference store that receives every *_latest* key and the speed history; trigger_type
    	 * is also read from here.
    	 */
    	private final SharedPreferences locPrefs; 
    	/**
    	 * Supplies the LocationManager, the application context, the date fields set by
    	 * currentTimeStamp() and the log output stream.
    	 */
    	final MyBroadCastReceiver.gpsRecordingService service;
        GpsRecordingLocationListener(MyBroadCastReceiver.gpsRecordingService service,SharedPreferences locPrefs) {
            this.service = service;
            this.locPrefs= locPrefs;
        }
        
        public void onLocationChanged(Location location) {
        	// FLAG_NO_CLEAR keeps the posted notification from being dismissed with the rest, and
        	// DEFAULT_LIGHTS uses the default light pattern with no sound.
        	int mask=Notification.FLAG_NO_CLEAR;
        	int defaults_set=Notification.DEFAULT_LIGHTS;
        	// The coordinates are cast to float before the zero test, so a fix at exactly (0,0) is
        	// dropped. A fix is also dropped whenever the GPS provider is off, even if it came
        	// from another source.
        	if(service.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) &&((float)location.getLatitude()!=0 || (float)location.getLongitude()!=0))
        	{
        		// Android reports accuracy in metres, so all processing below applies only to
        		// fixes whose error radius is under 10 m.
        		if(location.getAccuracy()< 10) 
        		{
        			// Only the first three accurate fixes can post a notification here. In
        			// manual-stop mode, the manualNotification guard further limits this to one
        			// post until onProviderDisabled clears the guard.
        			if(high_accuracy_counter1<3)
        			{
        			    high_accuracy_counter1++;
        				if(manually_stop_enabled==false)
            			{
            				sendNotification(service.getApplicationContext(),"","","",R.drawable.hdpi_ic_status,new Intent(),defaults_set,mask);//empty notification bar
            			}else
            			{
	        				// In manual-stop mode the roadster trigger gets a notification whose
	        				// intent opens MyLastDefenseSender. Other trigger types get a blank
	        				// notification.
	        				if(locPrefs.getInt("trigger_type", TRIGGER_TYPE_NONE)==TRIGGER_TYPE_ROADSTER)
	    	        		{
	    		    			if(manualNotification==false)
	    		    			{
	    		    				sendNotification(service.getApplicationContext(),"","Car Finder: Location tracked","Touch to mark this location as a parking spot",R.drawable.hdpi_ic_status,new Intent(service,MyLastDefenseSender.class),defaults_set,mask);
	    		    				manualNotification=true;
	    		    			}
	        				}
	    		    		else
	    		    		{
	    		    			if(manualNotification==false)
	    		    			{
	    		    				sendNotification(service.getApplicationContext(),"","","",R.drawable.hdpi_ic_status,new Intent(),defaults_set,mask);//empty notification bar
	    		    				manualNotification=true;
	    		    			}
	    		    		}	    		        			
        			}
        		}
        			// gps_counter counts accepted fixes and is the divisor for the running average
        			// below, so it must be incremented before that division.
        			gps_counter++;
        			
        			float lat_listened=(float)location.getLatitude();
        			float lon_listened=(float)location.getLongitude();
        				
                    long timeOfThis=location.getTime();
                    Time timeObject_parking = new Time();
                    timeObject_parking.set(timeOfThis);
                    // Converts the fix time into local seconds since midnight. For example,
                    // 14:05:30 gives 14*3600+5*60+30 = 50730. This value goes into row 2 of the
                    // ring buffer.
                    int timeStampTodayInSeconds = timeObject_parking.hour*60*60+timeObject_parking.minute*60 +timeObject_parking.second;
	        			
                    Editor editor=locPrefs.edit();
                    // Coordinates are stored as degrees times 1e6, so 41.5 becomes 41500000.
                    // Readers divide by 1E6 to restore them, as startPosition does below.
                    editor.putLong("lat_latest",(long)(lat_listened*1E6F));
                    editor.putLong("lon_latest",(long)(lon_listened*1E6F));
                    editor.putLong("time_stamp_latest",timeOfThis);
                    editor.commit();
                    
                    if(location.hasSpeed())
                    {
                    	// Copies the old point_speed and point_timestamp to the previous_* keys
                    	// before they are overwritten, so both the current and prior samples stay
                    	// available.
                    	editor.putFloat("previous_point_speed",locPrefs.getFloat("point_speed", 0));
                        editor.putLong("previous_point_timestamp", locPrefs.getLong("point_timestamp", 0));
        	    		
        	    		editor.putFloat("point_speed",location.getSpeed());
        	    		editor.putLong("point_timestamp", timeOfThis);
        	    		
        	    		editor.commit();
        	    		// Reads back the speed just committed, in m/s. Below 3 the
        	    		// low_speed_counter grows, and any faster sample resets it to 0.
        	    		if(locPrefs.getFloat("point_speed", 0) < 3)
        	    		{
        	    			editor.putInt("low_speed_counter",locPrefs.getInt("low_speed_counter", 0)+1);
        	    		}else
        	    		{
        	    			editor.putInt("low_speed_counter",0);
        	    		}
        	    		editor.commit();

        	    		
        	    		// The start time is rewritten while the counter is 0 or 1. For speeds 5,
        	    		// 2, 1 the counter goes 0, 1, 2, so the stored start is the wall-clock
        	    		// time of the 2 m/s fix.
        	    		if(locPrefs.getInt("low_speed_counter", 0)<= 1)
        	    		{
        	    			editor=locPrefs.edit();
        	    			editor.putLong("time_stamp_lowspeek_start", System.currentTimeMillis());
        	    			editor.commit();
        	    		}
                    }
                    
                    
    	    		editor.commit();
        			// running average of the speed
        			my_average_speed=my_average_speed+(location.getSpeed()-my_average_speed)/gps_counter;
        			editor.putFloat("average_speed", my_average_speed);
        			editor.commit();
        			

        			
        			
        			// add the gps information into the round window
        			{
            	    		// While backRetriveCounter is below PARKING_BACK_RETRIVE_DEPTH, the
            	    		// fix goes into the next slot. The else branch wraps to slot 0. The
            	    		// array is allocated only on this branch, the first time it is null.
            	    		if(backRetriveCounter<PARKING_BACK_RETRIVE_DEPTH)
            	    		{// put all lat,lon,timestamp infomration into a round window
            	    			// five rows in one: lat, lon, time of day, previous index, speed
         	    	    		
            	    			if(gps_back_retrive_info==null)
            	    			{// the first time using the array
        	    	    			// The back-walk below treats -1 in rows 2 and 3 as an empty slot.
        	    	    			gps_back_retrive_info=new int[PARKING_SPEED_INDEX_RETRIVE_DEPTH][PARKING_BACK_RETRIVE_DEPTH];
        	    	    			initGPSWindowArray();
            	    			
            	    			// write the first data point to the sd card
            	    			if(log_enabled_2)
        		       			{
        		       				service.currentTimeStamp();
        		       				
        		                    if(sd_storage_check()==true)
        		                    {//write the line
        		                    	// Writes a "!!1#" line holding the date, the slot index,
        		                    	// the current row-0 value of that slot and the new
        		                    	// coordinates, separated by str_split.
        		                    	String log_info="\n"+"!!"+"1#"+
        		                    					 service.year+service.str_split+service.str_month+service.str_split+service.str_day+service.str_split+
        		                    					 service.str_hour+service.str_split+service.str_minute+service.str_split+service.str_second+service.str_split+
        		                    					 backRetriveCounter+service.str_split+gps_back_retrive_info[0][backRetriveCounter]+service.str_split+
        		                    					lat_listened+service.str_split+lon_listened
        		                    					;
        		                    	byte[] fileContent = log_info.getBytes();
        		                    	try {
        		                    		service.outStream_log_gpsRecording.write(fileContent);
        		                    		service.outStream_log_gpsRecording.flush();
        		                    		} catch (IOException e) {
        		                    			e.printStackTrace();
        		                    			}
        		                    	}
        		       			}
            	    			}
            	    			
			            		// Row 0 is latitude e6, row 1 longitude e6, row 2 seconds of day,
			            		// row 3 predecessor slot and row 4 truncated speed.
			            		gps_back_retrive_info[0][backRetriveCounter]=(int)(lat_listened*1E6F);
			            		gps_back_retrive_info[1][backRetriveCounter]=(int)(lon_listened*1E6F);
			            		gps_back_retrive_info[2][backRetriveCounter]=timeStampTodayInSeconds;
			            		if (backRetriveCounter!=0)
			            		{
			            			gps_back_retrive_info[3][backRetriveCounter]=backRetriveCounter-1;
			            		}else
			            		{
			            			// Slot 0 records 399 as its predecessor, so the back-walk from
			            			// slot 0 continues at slot 399.
			            			gps_back_retrive_info[3][backRetriveCounter]=399;
			            		}
			            		
			            		if(location.hasSpeed())
			            		{
			            			// The speed is truncated to whole m/s: 2.9 is stored as 2. A
			            			// stored -1 means the fix had no speed.
			            			gps_back_retrive_info[4][backRetriveCounter]=(int)(location.getSpeed());
			            		}else
			            		{
			            			gps_back_retrive_info[4][backRetriveCounter]=-1;
			            		}
			            		
			            		// After the increment, backRetriveCounter-1 is the slot just
			            		// written. The _3 checks and index_latest_3 below rely on this.
			            		backRetriveCounter++;
            		}else
            		{
            				
            				// With the counter reset to 0, the test that follows always takes the
            				// 399 branch, and the counter ends at 1.
            				backRetriveCounter=0;
			        		gps_back_retrive_info[0][backRetriveCounter]=(int)(lat_listened*1E6F);
			        		gps_back_retrive_info[1][backRetriveCounter]=(int)(lon_listened*1E6F);
			        		gps_back_retrive_info[2][backRetriveCounter]=timeStampTodayInSeconds;
			        		if (backRetriveCounter!=0)
			        		{
			        			gps_back_retrive_info[3][backRetriveCounter]=backRetriveCounter-1;
			        		}else
			        		{
			        			gps_back_retrive_info[3][backRetriveCounter]=399;
			        		}
			        		
			        		if(location.hasSpeed())
		            		{
			        			gps_back_retrive_info[4][backRetriveCounter]=(int)(location.getSpeed());
		            		}else
		            		{
		            			gps_back_retrive_info[4][backRetriveCounter]=-1;
		            		}
			        		backRetriveCounter++;
            			
            		}
					
            				
            				// Only an index inside [0, depth) is used. That slot's coordinates
            				// become the _2 point.
            				indexRetrived=retrivingIndexByTime();
            				
            				if((indexRetrived<PARKING_BACK_RETRIVE_DEPTH)&&(indexRetrived>=0))
            				{
            					editor=locPrefs.edit();
            					
            					editor.putLong("lat_latest_2",gps_back_retrive_info[0][indexRetrived]);
            					editor.putLong("lon_latest_2",gps_back_retrive_info[1][indexRetrived]);	
            					// The stored _2 time is this fix's time minus 30000 ms, not the
            					// slot's own time. The test below compares it with
            					// time_stamp_latest_3.
            					editor.putLong("time_stamp_latest_2",timeOfThis-30000L);
            					editor.putInt("index_latest_2", indexRetrived);
            					editor.commit();
            				}

            				
	            				// A truncated speed of -1, 0, 1 or 2 leaves _3 unchanged. For
	            				// example, 2.9 m/s is stored as 2 and skipped, while 3.0 m/s
	            				// updates _3 with the current fix and slot.
	            				if((gps_back_retrive_info[4][backRetriveCounter-1]==-1) ||(gps_back_retrive_info[4][backRetriveCounter-1]==0) ||(gps_back_retrive_info[4][backRetriveCounter-1]==1)||(gps_back_retrive_info[4][backRetriveCounter-1]==2))
	            				{
	            					//do nothing;
	            				}else
	            				{
			            			editor=locPrefs.edit();
			            			
			            			editor.putLong("lat_latest_3",(long)(lat_listened*1E6F));
			                    	editor.putLong("lon_latest_3",(long)(lon_listened*1E6F));
			                    	editor.putLong("time_stamp_latest_3",timeOfThis);
			                    	editor.putInt("index_latest_3", backRetriveCounter-1);
			            			
			                    	editor.commit();
	            				}
            	    			
                    	    	// If either stored _3 coordinate is 0 (never set, for example), _3
                    	    	// is seeded with the current fix so the later steps always have a
                    	    	// value.
                    	    	if(((int)locPrefs.getLong("lat_latest_3", 0)==0)||((int)locPrefs.getLong("lon_latest_3", 0)==0))
                    	    	{
			            			editor.putLong("lat_latest_3",(long)(lat_listened*1E6F));
			                    	editor.putLong("lon_latest_3",(long)(lon_listened*1E6F));
			                    	editor.putLong("time_stamp_latest_3",timeOfThis);
			                    	editor.putInt("index_latest_3", backRetriveCounter-1);
			            			
			                    	editor.commit();
                    	    	}
                    	    	
            	    			// index_T is the slot of the _2 point and index_S the slot of the
            	    			// _3 point. Both default to 0 when absent.
            	    			int index_T=locPrefs.getInt("index_latest_2", 0);
            	    			int index_S=locPrefs.getInt("index_latest_3", 0);
	            				int lat_latest_e6_2=(int)locPrefs.getLong("lat_latest_2", 0);
                				int lon_latest_e6_2=(int)locPrefs.getLong("lon_latest_2", 0);
                				
                    			
                    			startPosition = new Location("location");
                    			endPosition = new Location("location");
            	    			
            	    			// The midpoint path is taken when an index is -1 or when _3 is
            	    			// recent. For a fix at t = 100000 with _3 set at 100000: 70000 <
            	    			// 102000, so the midpoint is used. With _3 set at 60000: 70000 <
            	    			// 62000 is false, so the back-walk runs.
            	    			if((index_T==-1)||(index_S==-1)||(locPrefs.getLong("time_stamp_latest_2",0)<2000L+locPrefs.getLong("time_stamp_latest_3",0)))
            	    			{
            	    				int lat_latest_e6=(int)locPrefs.getLong("lat_latest", 0);
                    	    		int lon_latest_e6=(int)locPrefs.getLong("lon_latest", 0);
                    	    		// Defaulting _3 to the latest value makes the midpoint equal
                    	    		// the latest position when no _3 exists.
                    	    		int lat_latest_e6_3=(int)locPrefs.getLong("lat_latest_3", lat_latest_e6);
                        			int lon_latest_e6_3=(int)locPrefs.getLong("lon_latest_3", lon_latest_e6);
                        			
                        			editor=locPrefs.edit();
									// 999 is stored in place of a buffer index, because the
									// midpoint is not a slot.
									editor.putInt("index_latest_4", 999);
                					// Widening to long before adding avoids int overflow. For
                					// example, 41500000 and 41500200 give 41500100.
                					editor.putLong("lat_latest_4",((long)lat_latest_e6+lat_latest_e6_3)/2);
                					editor.putLong("lon_latest_4",((long)lon_latest_e6+lon_latest_e6_3)/2);
                					if(locPrefs.getInt("trigger_type", TRIGGER_TYPE_NONE)==TRIGGER_TYPE_ROADSTER)
                					{
		            					editor.putLong("lat_latest",((long)lat_latest_e6+lat_latest_e6_3)/2);
		                				editor.putLong("lon_latest",((long)lon_latest_e6+lon_latest_e6_3)/2);                		
                					}	    			                		    	    			
                		    			editor.commit();  
                    		    		    				                		    				
            	    			}
            	    			else
            	    			{
            	    				// Number of slots stepped back from T to S around the ring.
            	    				// T=10, S=4 gives 6. T=2, S=PARKING_BACK_RETRIVE_DEPTH-3 wraps
            	    				// and gives 5.
            	    				int length_T_S=0;
                    				
                    	    	    if((index_T)>=index_S)
                    	    	    {
                    	    	    	length_T_S=(index_T)-index_S;
                    	    	    }else
                    	    	    {
                    	    	    	length_T_S=(index_T+PARKING_BACK_RETRIVE_DEPTH)-index_S;
                    	    	    }
                    		    	startPosition.setLatitude((lat_latest_e6_2)/1E6);
            					    startPosition.setLongitude((lon_latest_e6_2)/1E6);
                    		    	// The _4 candidate starts at T itself. It keeps that value if
                    		    	// T equals S (length 0) or if no earlier slot is at least 5 m
                    		    	// away.
                    		    	editor.putInt("index_latest_4", index_T);
                					editor.putLong("lat_latest_4",(lat_latest_e6_2));
                					editor.putLong("lon_latest_4",(lon_latest_e6_2));
                					if(locPrefs.getInt("trigger_type", TRIGGER_TYPE_NONE)==TRIGGER_TYPE_ROADSTER)
                					{
		            					editor.putLong("lat_latest",(lat_latest_e6_2));
		                				editor.putLong("lon_latest",(lon_latest_e6_2));                		
                					}
                    		    	
                		    			editor.commit();  
                    		    		  
                		    			int lat_latest_e6_i=0;
                		    			int lon_latest_e6_i=0;
                    		    	    if(length_T_S!=0)
                    		    	    {
                    		    	    	for(int i=0;i<=length_T_S-1;i++)
                    		    	    	{    
                    		    	    		// Once i exceeds index_T, adding
                    		    	    		// PARKING_BACK_RETRIVE_DEPTH wraps the slot. For
                    		    	    		// example, T=2 and i=3 give slot depth-1.
                    		    	    		if(i<=(index_T))
                    		    	    		{
                    		    	    			// The slot is skipped if its predecessor is -1 or
                    		    	    			// the predecessor's time row is -1.
                    		    	    			if(gps_back_retrive_info[3][index_T-i]!=-1 && gps_back_retrive_info[2][gps_back_retrive_info[3][index_T-i]]!=-1)
                               		    	    		{
                    		    	    				
                               		    	    			lat_latest_e6_i=gps_back_retrive_info[0][gps_back_retrive_info[3][index_T-i]];
                            		    	    			lon_latest_e6_i=gps_back_retrive_info[1][gps_back_retrive_info[3][index_T-i]];
                            		    	    			
                            		    	    			endPosition.setLatitude((lat_latest_e6_i)/1E6);
                        		    		    		    endPosition.setLongitude((lon_latest_e6_i)/1E6);
                        		    		    		    // distanceTo is in metres. The first predecessor at
                        		    		    		    // least 5 m from T becomes _4, and break ends the
                        		    		    		    // walk at that point.
                        		    		    		    if(startPosition.distanceTo(endPosition)>=5)
                        		    						{
                        		    	    					editor.putInt("index_latest_4", gps_back_retrive_info[3][index_T-i]);
                        		    	    					editor.putLong("lat_latest_4",(lat_latest_e6_i));
                        		    	    					editor.putLong("lon_latest_4",(lon_latest_e6_i));
                        		    	    					if(locPrefs.getInt("trigger_type", TRIGGER_TYPE_NONE)==TRIGGER_TYPE_ROADSTER)
                        		    	    					{
                        		    		            			editor.putLong("lat_latest",(lat_latest_e6_i));
                        		    		                		editor.putLong("lon_latest",(lon_latest_e6_i));                		
                        		    	    					}
                    		    		    			                		    	    			
                            		    	    			editor.commit();  
                        		    						break;
                        		    						}
                               		    	    		}
                    		    	    		}else
                    		    	    		{ // Start from 0 to 399, then 399 to 0
                    		    	    			if(gps_back_retrive_info[3][index_T+PARKING_BACK_RETRIVE_DEPTH-i]!=-1 && gps_back_retrive_info[2][gps_back_retrive_info[3][index_T+PARKING_BACK_RETRIVE_DEPTH-i]]!=-1)
                               		    	    		{
                    		    	    				// A "!!2#" diagnostic line is written only when
                    		    	    				// logging is on and the wrapped slot or its
                    		    	    				// predecessor lies outside [0, depth).
                    		    	    				if(((index_T+PARKING_BACK_RETRIVE_DEPTH-i<0)||(index_T+PARKING_BACK_RETRIVE_DEPTH-i>=PARKING_BACK_RETRIVE_DEPTH)||(gps_back_retrive_info[3][index_T+PARKING_BACK_RETRIVE_DEPTH-i]<0)||(gps_back_retrive_info[3][index_T+PARKING_BACK_RETRIVE_DEPTH-i]>=PARKING_BACK_RETRIVE_DEPTH))&&(log_enabled_2==true))
                    		    	    				{
                    		    	    					service.currentTimeStamp();
                    		    		       				
                    		    		                    if(sd_storage_check()==true)
                    		    		                    {//write the line
                    		    		                    	String log_info="\n"+"!!"+"2#"+
                    		    		                    					 service.year+service.str_split+service.str_month+service.str_split+service.str_day+service.str_split+
                    		    		                    					 service.str_hour+service.str_split+service.str_minute+service.str_split+service.str_second+service.str_split+
                    		    		                    					 		index_T+service.str_split+i+service.str_split+index_T+service.str_split+
                    		    	    													i+service.str_split+
                    		    	    													gps_back_retrive_info[3][index_T+PARKING_BACK_RETRIVE_DEPTH-i]
                    		    		                    					;
                    		    		                    	byte[] fileContent = log_info.getBytes();
                    		    		                    	try {
                    		    		                    		service.outStream_log_gpsRecording.write(fileContent);
                    		    		                    		service.outStream_log_gpsRecording.flush();
                    		    		                    		} catch (IOException e) {
                    		    		                    			e.printStackTrace();
                    		    		                    		}
                    		    		                    	}
                    		    		       			}
                                		    	    			lat_latest_e6_i=gps_back_retrive_info[0][gps_back_retrive_info[3][index_T+PARKING_BACK_RETRIVE_DEPTH-i]];
                                		    	    			lon_latest_e6_i=gps_back_retrive_info[1][gps_back_retrive_info[3][index_T+PARKING_BACK_RETRIVE_DEPTH-i]];
                                		    	    			
                                		    	    			endPosition.setLatitude((lat_latest_e6_i)/1E6);
                            		    		    		    endPosition.setLongitude((lon_latest_e6_i)/1E6);
                            		    		    		    if(startPosition.distanceTo(endPosition)>=5)
                            		    						{
                            		    	    					editor.putInt("index_latest_4", gps_back_retrive_info[3][index_T+PARKING_BACK_RETRIVE_DEPTH-i]);
                            		    	    					editor.putLong("lat_latest_4",(lat_latest_e6_i));
                            		    	    					editor.putLong("lon_latest_4",(lon_latest_e6_i));
                            		    	    					if(locPrefs.getInt("trigger_type", TRIGGER_TYPE_NONE)==TRIGGER_TYPE_ROADSTER)
                            		    	    					{
                            		    		            			editor.putLong("lat_latest",(lat_latest_e6_i));
                            		    		                		editor.putLong("lon_latest",(lon_latest_e6_i));                		
                            		    	    					}

                        		    		    			                		    	    			
                                		    	    			editor.commit();  
                            		    						break;
                            		    						}
                               		    	    		}
                    		    	    		}

                    		    	    	}
                    		    	    }
            	    			}	
           	    			// For the roadster trigger, _4 is overwritten with the current fix
           	    			// after all of the above, while lat_latest keeps the candidate written
           	    			// earlier.
           	    			if(locPrefs.getInt("trigger_type", TRIGGER_TYPE_NONE)==TRIGGER_TYPE_ROADSTER)
                					{
                    	    				editor.putLong("lat_latest_4",(long)(lat_listened*1E6F));
                            				editor.putLong("lon_latest_4",(long)(lon_listened*1E6F));  
                		    	    			editor.commit();  
                				}	    			
            	    		}	
        			if(log_enabled_2)
        			{
        				service.currentTimeStamp();
                        if(sd_storage_check()==true)
                        {
                        	// lat_latest is read after the candidate updates, so the "#" log line
                        	// records the stored value, not necessarily the raw fix.
                        	int lat_e6_log=(int)locPrefs.getLong("lat_latest",0);
                        	int lon_e6_log=(int)locPrefs.getLong("lon_latest",0);
                        	 String log_info="\n"+"#"+
         			    		    			service.year+service.str_split+service.str_month+service.str_split+service.str_day+service.str_split+
              		    					service.str_hour+service.str_split+service.str_minute+service.str_split+service.str_second+service.str_split+
              		    					lat_e6_log+service.str_split+lon_e6_log
              		    					;
              		    				byte[] fileContent = log_info.getBytes();
              		    				try {
              		    					service.outStream_log_gpsRecording.write(fileContent);
                  		                	service.outStream_log_gpsRecording.flush();
              		    				} catch (IOException e) {
              		    					e.printStackTrace();
              		    				}
                        }
        			}
        			if (first_time==true)
	    			{
	    				// Reads "loc_ref" preferences here rather than locPrefs, and both
	    				// trigger_type and the flags below go through this store.
	    				SharedPreferences mLocation = service.getApplicationContext().getSharedPreferences("loc_ref",Context.MODE_PRIVATE);
	    				if(mLocation.getInt("trigger_type", TRIGGER_TYPE_NONE)==TRIGGER_TYPE_ROADSTER)
	        			{
	    		    				sendNotification(service.getApplicationContext(),"","Car Finder: Location tracked","Touch to mark this location as a parking spot",R.drawable.hdpi_ic_status,new Intent(service,MyLastDefenseSender.class),defaults_set,mask);

	        			}else{
	    	    			sendNotification(service.getApplicationContext(),"GPS Captured","","",R.drawable.hdpi_ic_status,new Intent(),defaults_set,mask);//empty notification bar
	    				}
	    				// Setting manualNotification stops the manual-stop branch above from
	    				// posting a blank notification over this one.
	    				manualNotification=true;
	    				
	    				editor=mLocation.edit();
	    				editor.putBoolean("flag_onService", true);
	    				editor.commit();
	    				first_time=false;
	    				// The editor from "loc_ref" is reused after commit, so a second commit is
	    				// needed to persist wait_for_gps=false.
	    				editor.putBoolean("wait_for_gps", false);
	    				editor.commit();
	    			}
        		}
        	}
        }

        /**
         * Status changes are ignored. Only provider enable/disable and fixes affect state.
         */
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        /**
         * Marks the service active and waiting, and sets first_time so the next accepted fix posts
         * a capture notification and clears wait_for_gps.
         */
        public void onProviderEnabled(String provider) {
        	SharedPreferences mLocation = service.getApplicationContext().getSharedPreferences("loc_ref",Context.MODE_PRIVATE);
        	Editor editor=mLocation.edit();
			editor.putBoolean("flag_onService", true);
			editor.putBoolean("wait_for_gps", true);
			
			editor.commit();
			first_time=true;
        }

        public void onProviderDisabled(String provider) {
        	// Unlike the fix notifications, this alert plays the default sound. With
        	// FLAG_AUTO_CANCEL it is removed when touched, and its intent opens the system
        	// location settings.
        	int defaults_set=Notification.DEFAULT_SOUND;
        	int mask=Notification.FLAG_NO_CLEAR|Notification.FLAG_AUTO_CANCEL; 
        	Intent notificationIntent;
        	notificationIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);

        	// The alert fires only for providers whose name contains the GPS provider name. The
        	// state reset after it runs for any provider.
        	if(provider.contains(LocationManager.GPS_PROVIDER) )
        	{
        		sendNotification(service.getApplicationContext(),"GPS Not Captured", "Acme Car Finder cannot capture GPS","Press to modify GPS settings.",R.drawable.hdpi_ic_status_alert,notificationIntent, defaults_set,mask);
        		// Clearing manualNotification lets the manual-stop branch post its notification
        		// again after GPS returns.
        		manualNotification=false;
        	}
        	first_time=true;
        	SharedPreferences mLocation = service.getApplicationContext().getSharedPreferences("loc_ref",Context.MODE_PRIVATE);
        	Editor editor=mLocation.edit();
        	

        	editor.putBoolean("flag_onService", true);
        	editor.putBoolean("wait_for_gps", true);
			editor.commit();
        }
    }
