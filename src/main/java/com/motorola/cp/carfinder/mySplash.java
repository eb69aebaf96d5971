/*
 * Walks a first-run sequence of three panels (a license page, then two further pages) and then
 * hands off to another screen. Progress is saved as "oobe_page_tracker" in the "loc_ref"
 * preferences, so onResume, through pageCheck, always reopens the saved panel, and after the last
 * page it runs afterAnimation. afterAnimation turns the parking flags in the same preferences into
 * a "widget_color" value and starts the next activity. The license accept button stays disabled
 * until a polling Runnable on the UI Handler sees the text scrolled near its end. The class also
 * holds memo helpers: voice recording, text and photo saving under sd_file_folder, and a
 * reversible per-byte shift that writes memo data into files with the ".em*" suffixes.
 */
package com.motorola.cp.carfinder;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class mySplash extends Activity {

	boolean back_pressed=false;

	/**
	 * Holds the last text read from memoEditText by storeInputText; until then it keeps this
	 * default.
	 */
	String string_to_store="Parking Info...";
	/**
	 * Base directory for every memo file; onCreate reads it from the "sd_path" preference. Names
	 * are joined to it with concat, so the stored path must end with a separator.
	 */
	String sd_file_folder="";
    /**
     * Plain memo names appended to sd_file_folder; with the default folder the voice memo becomes
     * /sdcard/carfindermeta/p_0/_.amr.
     */
    String sd_file_name_text_memo = "_.txt";
    String sd_file_name_voice_memo = "_.amr";
    String sd_file_name_photo_memo_big = "_.jpg";
    String sd_file_name_photo_memo_small = "_small.jpg";
    /**
     * Names of the byte-shifted copies written by file_encryption and stringTofile_encryption;
     * stopRecording deletes the plain voice file only once its copy is written.
     */
    String sd_file_name_text_memo_e = ".emt";
    String sd_file_name_voice_memo_e = ".emv";
    String sd_file_name_photo_memo_big_e = ".empb";
    String sd_file_name_photo_memo_small_e = ".emps";

    /**
     * Each is sent as a bare broadcast with no extras every time onCreate runs.
     */
    public static final String ACTION_CUSTOM_CALL_STATE_MONITOR_SERVICE="com.motorola.cp.carfinder.action.START_CALL_STATE_MONITOR";
    public static final String ACTION_CUSTOM_BT_CONN_MONITOR_SERVICE="com.motorola.cp.carfinder.action.START_BT_CONN_MONITOR";

    /* for oobe not for memo                   */
    /*******************************************/
    static final int OOBE_PAGE_TRACKER_EULA_ID = 0;
    /**
     * Values stored under "oobe_page_tracker"; pageCheck switches on them, and LAUNCH means the
     * pages are skipped.
     */
    static final int OOBE_PAGE_TRACKER_P1_ID = 1;
    static final int OOBE_PAGE_TRACKER_P2_ID = 2;
    static final int OOBE_PAGE_TRACKER_LAUNCH_ID = 3;
    /**
     * Reloaded from preferences on every pageCheck, so this initial value is only a placeholder.
     */
    int pageTracker = OOBE_PAGE_TRACKER_EULA_ID;
    
    
    /* for memo                                */
    /*******************************************/
	boolean audio_enabled=false;
    static final int DIALOG_FRONT_DOOR_WIDGET_GREEN_ID = 1;
    /**
     * Only the widget id has a case in onCreateDialog, and that method returns null for every id.
     */
    static final int DIALOG_FRONT_DOOR_VOICE_MEMO_ID = 4;
    static final int DIALOG_FRONT_DOOR_TEXT_MEMO_ID = 5;
    static final int DIALOG_FRONT_DOOR_PIC_MEMO_ID = 6;
    static final int DIALOG_FRONT_DOOR_MEMO_INPUT_ID = 12;
    /**
     * Request code that onActivityResult matches to re-enable the photo and view buttons.
     */
    static final int MEMO_PHOTO_CAMERA_REQUEST = 10;

    /**
     * The memo helpers read and write memoEditText, so it must be assigned before storeInputText
     * or displayStoredText runs.
     */
    public EditText memoEditText;
    public Button myButton_back;
    public Button myButton_photo;
    public Button myButton_view;
    public ImageView myImage_preview;
    public Button retypeButton;
    public Button reviewButton;
    public Button saveButton;
    
    /**
     * Assigned in afterAnimation, which queries GPS provider state through it.
     */
    LocationManager locationManager;
    
	ScrollView scrollContent;
	TextView textContent;
	/**
	 * Page containers; eulaUI, p1UI and p2UI each leave exactly one visible, and noOOBE_UI hides
	 * all three.
	 */
	RelativeLayout eulaUITrigger, p1UITrigger, p2UITrigger;
	Button buttonEULAaccept, buttonEULAdecline, buttonP1exit, buttonP1next, buttonP2back, buttonP2done, buttonCompCal;

	
	/**
	 * Same "loc_ref" file that every other method opens; the button listeners write page progress
	 * through it.
	 */
	SharedPreferences mLocation1;
	
	/**
	 * Created with the activity on the UI thread, so the polling task runs there and may change
	 * button views directly.
	 */
	private Handler mEULEscrollingDownMonitorHandler = new Handler();
	
    public void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);

	    // Read before the folder check below, which creates this directory when storage is
	    // writable.
	    this.sd_file_folder = this.getSharedPreferences("loc_ref", MODE_PRIVATE).getString("sd_path", "/sdcard/carfindermeta/p_0/");
		
		// Both broadcasts fire on every creation, including after a rotation.
		Intent myCallStateMonitorIntent = new Intent(ACTION_CUSTOM_CALL_STATE_MONITOR_SERVICE);
		this.sendBroadcast(myCallStateMonitorIntent);
		
		Intent myBTconnMonitorIntent = new Intent(ACTION_CUSTOM_BT_CONN_MONITOR_SERVICE);
		this.sendBroadcast(myBTconnMonitorIntent);
		
	    // The folder is created only when storage is mounted read-write; otherwise a toast is
	    // shown and creation continues.
	    if (sd_storage_check()==true)
	    {
	 
 	  	    File dir_path = new File(this.sd_file_folder);

			if (!dir_path.exists()){
				dir_path.mkdirs();
			}
	    } else {
        	Toast toast = Toast.makeText(this, "Not able to store picture to SD. Please re-check your SD card mounting...", Toast.LENGTH_LONG);
        	toast.show();
	    }
	    
		setContentView(R.layout.oobe);
        
		scrollContent = (ScrollView) findViewById(R.id.scrollView_eula_content);
		textContent = (TextView) findViewById(R.id.textView_eula_content);

		eulaUITrigger = (RelativeLayout) findViewById(R.id.relativeLayout_eula);
		p1UITrigger = (RelativeLayout) findViewById(R.id.relativeLayout_p1);
		p2UITrigger = (RelativeLayout) findViewById(R.id.relativeLayout_p2);

		buttonEULAaccept = (Button) findViewById(R.id.button_eula_accept);
		buttonEULAdecline = (Button) findViewById(R.id.button_eula_decline);

		buttonP1exit = (Button) findViewById(R.id.button1_p1);
		buttonP1next = (Button) findViewById(R.id.button2_p1);

		buttonP2back = (Button) findViewById(R.id.button1_p2);
		buttonP2done = (Button) findViewById(R.id.button2_p2);

		buttonCompCal = (Button) findViewById(R.id.button_compcal);
		
		mLocation1 = this.getSharedPreferences("loc_ref", MODE_PRIVATE);

		// Accept starts greyed out and disabled; only eulaScrollDownMonitorTask enables it.
		buttonEULAaccept.setTextColor(0xFF666666);
		buttonEULAaccept.setBackgroundDrawable(getResources().getDrawable(R.drawable.hdpi_btn_eula_right_disabled));
		buttonEULAaccept.setEnabled(false);
		buttonEULAdecline.setTextColor(Color.WHITE);
		buttonEULAdecline.setEnabled(true);
		
		buttonEULAaccept.setOnClickListener(new Button.OnClickListener(){

			@Override
			public void onClick(View v) {
	    		// Progress is committed before switching panels, and polling is stopped so the
	    		// task does not keep reposting once the license is accepted.
	    		SharedPreferences.Editor editor = mLocation1.edit();
	    		editor.putInt("oobe_page_tracker", OOBE_PAGE_TRACKER_P1_ID);
	    		editor.commit();
        		eulaScrollDownMonitorStopped();
      			p1UI();
			}
        	
        });

		buttonEULAdecline.setOnClickListener(new Button.OnClickListener(){

			@Override
			public void onClick(View v) {
	    		// Storing the EULA id makes the next launch show the license again.
	    		SharedPreferences.Editor editor = mLocation1.edit();
	    		editor.putInt("oobe_page_tracker", OOBE_PAGE_TRACKER_EULA_ID);
	    		editor.commit();
    	        finish();
			}
        	
        });

		buttonP1exit.setOnClickListener(new Button.OnClickListener(){

			@Override
			public void onClick(View v) {
	    		// Keeping P1 means the next launch reopens page one rather than the license.
	    		SharedPreferences.Editor editor = mLocation1.edit();
	    		editor.putInt("oobe_page_tracker", OOBE_PAGE_TRACKER_P1_ID);
	    		editor.commit();
				finish();
			}
	        	
	        });
		
		buttonP1next.setOnClickListener(new Button.OnClickListener(){

			@Override
			public void onClick(View v) {
				SharedPreferences.Editor editor = mLocation1.edit();
				editor.putInt("oobe_page_tracker", OOBE_PAGE_TRACKER_P2_ID);
				editor.commit();
				p2UI();
			}
        	
        });
		
		buttonP2back.setOnClickListener(new Button.OnClickListener(){

			@Override
			public void onClick(View v) {
				SharedPreferences.Editor editor = mLocation1.edit();
				editor.putInt("oobe_page_tracker", OOBE_PAGE_TRACKER_P1_ID);
				editor.commit();
      			p1UI();
			}
        	
        });

		buttonP2done.setOnClickListener(new Button.OnClickListener(){

			@Override
			public void onClick(View v) {
				// LAUNCH makes every later onResume skip the pages and go straight to
				// afterAnimation.
				SharedPreferences.Editor editor = mLocation1.edit();
				editor.putInt("oobe_page_tracker", OOBE_PAGE_TRACKER_LAUNCH_ID);
				editor.commit();
				
        		noOOBE_UI();
        		afterAnimation();
			}
        	
        });

		buttonCompCal.setOnClickListener(new Button.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Marks setup finished before opening location settings, so returning here runs
				// onResume, then pageCheck and afterAnimation.
				SharedPreferences.Editor editor = mLocation1.edit();
				editor.putInt("oobe_page_tracker", OOBE_PAGE_TRACKER_LAUNCH_ID);
				editor.commit();
            	
            	Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            	startActivity(myIntent);
			}
        	
        });
    }

    @Override
    protected void onPause() {
        // Cancels polling while hidden; onResume restarts it through pageCheck and eulaUI if the
        // license is still showing.
        eulaScrollDownMonitorStopped();
        super.onPause();
    }
    
    @Override
    protected void onResume() {
        

        super.onResume();
        // Pages are chosen here rather than in onCreate so the saved page is checked again on
        // every return to the activity.
        pageCheck();
    }
    
    public void onStop() {
   	
    	// Follows the same chain as afterAnimation: refInfo or fromMap set, onService false,
    	// parking_set true. At its end it only queries GPS provider state and writes nothing.
    	SharedPreferences mLocation=this.getSharedPreferences("loc_ref", MODE_PRIVATE);
    	LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
		
    	boolean ref_req_flag = false;
    	boolean reset_flag = false;
    	boolean parking_to_be_claimed = false;
    	
    	ref_req_flag = mLocation.getBoolean("flag_refInfo",false) || mLocation.getBoolean("flag_fromMap", false);
    	if (ref_req_flag==true && mLocation.contains("flag_onService"))
    	{
    		reset_flag = mLocation.getBoolean("flag_onService",false);
    		if (reset_flag==false && mLocation.contains("parking_set"))
    		{
    			parking_to_be_claimed = mLocation.getBoolean("parking_set",false);
            	
            	if (parking_to_be_claimed==true)
            	{
            		locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER );
				}
			}
        }
        super.onStop();
    }
    
    public void onDestroy() {
       
    
		// Clears both flags so a later start of this activity is not treated as a reference-info
		// or map return.
		SharedPreferences mLocation = this.getSharedPreferences("loc_ref", MODE_PRIVATE);
  	    SharedPreferences.Editor editor = mLocation.edit();
  	    editor.putBoolean("flag_refInfo",false);
  	    editor.putBoolean("flag_fromMap",false);
  	    editor.commit();
    	
        super.onDestroy();
       	
    }
    
 public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Runs for every key press; it makes a sound only when audio_enabled is true.
		audioAlert();
   

        if (keyCode == KeyEvent.KEYCODE_BACK) {

        	SharedPreferences mLocation=this.getSharedPreferences("loc_ref", MODE_PRIVATE);
        	boolean frommap_flag = mLocation.getBoolean("flag_fromMap",false);
        	
        	// Without the map flag, back falls through to default handling, which finishes the
        	// activity.
        	if (frommap_flag==false)
            {
		        return super.onKeyDown(keyCode, event);
            }

        	// Coming from the map, the flags are cleared before returning to the map screen, so
        	// the next start takes the normal path.
        	SharedPreferences.Editor editor = mLocation.edit();
            editor.putBoolean("flag_refInfo",false);
            editor.putBoolean("flag_fromMap",false);
     	    editor.commit();
            startActivity(new Intent(this, MyGoogleMaps.class));  
        	finish();
        	
        }

        
        // Back is always reported as consumed here, and any other key goes to the default handler.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }




@Override
	protected Dialog onCreateDialog(int id) {
	Dialog dialog = null;
	
	switch(id) {
    case DIALOG_FRONT_DOOR_WIDGET_GREEN_ID:


        break;	
    default:
        break;
	}
	
	
	return dialog;
}




//****************************************************************
//audio alert and all widget control
//****************************************************************

void audioAlert (){
	if(audio_enabled==true){
	//sigh of life via sound
	AudioManager mAudioManager = (AudioManager)mySplash.this.getSystemService(AUDIO_SERVICE);
	// Get the current ringer volume
	int volume = mAudioManager.getStreamVolume(AudioManager.STREAM_RING);
	// Play the ringer at the current volume
	mAudioManager.setStreamVolume(AudioManager.STREAM_RING, volume, 0);
	// Plays a key-click effect at the current ring volume; setting the volume to its own value
	// leaves the ring volume unchanged.
	mAudioManager.playSoundEffect(AudioManager.FX_KEY_CLICK, volume);
	}
}

	 @Override 
	        public void onActivityResult(int requestCode, int resultCode, Intent data) {
	                   
	    	        

	    // Result codes are ignored; only the request code picks the action.
	    switch(requestCode) {
	        case MEMO_PHOTO_CAMERA_REQUEST:
	        	 		myButton_photo.setEnabled(true);
	        	 		myButton_view.setEnabled(true);
	        	 		break;


	        // Request code 0 forwards to the map and closes this screen.
	        case 0:  
	        	startActivity(new Intent(this, MyGoogleMaps.class));
	        	finish();
	        break;
	        
	        // Request code 9 reopens page two.
	        case 9:  
	        	p2UI();
	    
	        break;
	        }
	          
	        }

	MediaRecorder recorder;

	protected void startRecording() {
	    // A new recorder is made on each call, replacing any earlier one held in the field.
	    recorder = new MediaRecorder();

	    ContentValues values = new ContentValues(3);  
	    
		String state = Environment.getExternalStorageState();
		boolean mExternalStorageWriteable = false;
		boolean mExternalStorageAvailable = false;

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			mExternalStorageAvailable = mExternalStorageWriteable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			// We can only read the media
			mExternalStorageAvailable = true;
			mExternalStorageWriteable = false;
		} else {
			// Something else is wrong. It may be one of many other states, but all we need
			//  to know is we can neither read nor write
			mExternalStorageAvailable = mExternalStorageWriteable = false;
		}

		// Only availability is tested here, so a read-only mount also reaches the recorder setup.
		if (mExternalStorageAvailable==false){
        	Toast toast = Toast.makeText(this, "Not able to record to SD card. Please re-check your SD card mounting...", Toast.LENGTH_SHORT);
        	toast.show();
		} else {

	    File myFile = new File((this.sd_file_folder).concat(this.sd_file_name_voice_memo));

	    values.put(MediaStore.MediaColumns.TITLE, "test_audio");
	    values.put(MediaStore.MediaColumns.DATE_ADDED, (int) (System.currentTimeMillis() / 1000));
	    values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
	    values.put(MediaStore.MediaColumns.DATA, myFile.getAbsolutePath());

	    // MediaRecorder needs source, output format, encoder and output file set in this order
	    // before prepare.
	    recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
	    
	    recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
	    
	    recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
	    recorder.setOutputFile(myFile.getAbsolutePath());



	    // Failures from prepare or start are printed only, and no error is shown to the user.
	    try {
	        recorder.prepare();
	        recorder.start();
	    } catch (IllegalStateException e) {
	        e.printStackTrace();
	    } catch (IOException e) {
	        e.printStackTrace();
	    }
		}
	}

	/**
	 * Requires an earlier startRecording, since stop and release act on the recorder field.
	 */
	protected void stopRecording() {
	    recorder.stop();
	    recorder.release();
	    
		  if(this.sd_storage_check()==true)
		    {
	  
	  	    File dir_path = new File(this.sd_file_folder);

				if (!dir_path.exists()){
					dir_path.mkdirs();
				}
		    } else {
	        	Toast toast = Toast.makeText(this, "Not able to store to SD. Please re-check your SD card mounting...", Toast.LENGTH_LONG);
	        	toast.show();
		    }
	    
	    
	    // The plain voice file is deleted only when file_encryption returns true; for a
	    // zero-length file it returns true without writing a copy.
	    if (this.file_encryption(new File((this.sd_file_folder).concat(this.sd_file_name_voice_memo)), new File((this.sd_file_folder).concat(this.sd_file_name_voice_memo_e))))
	    	new File((this.sd_file_folder).concat(this.sd_file_name_voice_memo)).delete();
	
	
	}

	/**
	 * Returns false when storage is not writable or the write fails. Empty text returns true
	 * without writing, so any earlier .emt file stays.
	 */
	private boolean storeInputText(){
		boolean ret_value=true;
		
		 this.string_to_store=memoEditText.getText().toString();
		 
	    File dir_path = new File(this.sd_file_folder);
	    File file_encrypted = new File((this.sd_file_folder).concat(this.sd_file_name_text_memo_e));
	    

	    
	    if(this.sd_storage_check()==false)
	    {
        	Toast toast = Toast.makeText(this, "Not able to store to SD. Please re-check your SD card mounting...", Toast.LENGTH_LONG);
        	toast.show();
	    	ret_value = false;
	    } else {
           
		    if (!dir_path.exists()){
				dir_path.mkdirs();
			}
		    
		    ret_value = this.stringTofile_encryption(this.string_to_store, file_encrypted);
		    
	    }
	    
	    return ret_value;
	}

	/**
	 * Decodes the stored text memo into memoEditText; it shows a toast if storage is unavailable
	 * or no memo file exists.
	 */
	private void displayStoredText()
	{
	    File file_encrypted = new File((this.sd_file_folder).concat(this.sd_file_name_text_memo_e));
	    String strFileContent;
	    
	    
	    if(this.sd_storage_check()==false)
	    {
        	Toast toast = Toast.makeText(this, "Not able to access SD. Please re-check your SD card mounting...", Toast.LENGTH_SHORT);
        	toast.show();
	    } else {
		    if (file_encrypted.exists())
		    {
		    	strFileContent = this.fileTostring_decryption(file_encrypted);

	    		memoEditText.setText(strFileContent);

		    } else {
	        	Toast toast = Toast.makeText(this, "No text memo found on SD...", Toast.LENGTH_SHORT);
	        	toast.show();
		    }
	    }
      
		
	 return;
	}



	/**
	 * Returns true only for MEDIA_MOUNTED; a read-only mount gives false because writeability is
	 * also required.
	 */
	private boolean sd_storage_check(){
		String state = Environment.getExternalStorageState();
		boolean mExternalStorageWriteable = false;
		boolean mExternalStorageAvailable = false;

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			mExternalStorageAvailable = mExternalStorageWriteable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			// We can only read the media
			mExternalStorageAvailable = true;
			mExternalStorageWriteable = false;
		} else {
			// Something else is wrong. It may be one of many other states, but all we need
			//  to know is we can neither read nor write
			mExternalStorageAvailable = mExternalStorageWriteable = false;
		}
		
		return (mExternalStorageAvailable && mExternalStorageWriteable);
	}


	/**
	 * Writes the bitmap as JPEG at quality 100 to the small photo name. It is not byte-shifted
	 * here, and failures only raise a toast or print a trace.
	 */
	private void savePhoto(Bitmap pic){
		
        try {
        	
        	FileOutputStream outStream = new FileOutputStream((this.sd_file_folder).concat(this.sd_file_name_photo_memo_small));
            pic.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
            outStream.close();
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        }catch (Exception e) {
        	Toast toast = Toast.makeText(this, "Picture compression and saving failed...", Toast.LENGTH_SHORT);
        	toast.show();
        }
     
	}


	/**
	 * Static, so any component can pass its own Context. cancelAll first, plus the fixed id 9,
	 * leaves a single notification from this app. The caller's defaults and flags are OR'd in.
	 */
	public static void sendNotification(Context context, CharSequence tickerText, CharSequence contentTitle, CharSequence contentText, int icon_rsrc_id, Intent notificationIntent, int default_set, int flag)
	{
    	String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);
        mNotificationManager.cancelAll();

        
        long when = System.currentTimeMillis();
        Notification notification = new Notification(icon_rsrc_id, tickerText, when);
   
        
    	PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
        notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
       
 
        notification.defaults |= default_set;
    	notification.flags |= flag;
    	
    	final int MY_NOTICICATION_ID = 9;
        mNotificationManager.notify(MY_NOTICICATION_ID, notification);
	}
	
	
	 
	   /**
	    * Returns true without writing anything when the source is empty, and false with a toast
	    * when the source is missing.
	    */
	   public boolean file_encryption(File file_read_from, File file_encrypted){
		   boolean status=true;
		   
    	   if (file_read_from.exists())
    	   {
    		   try{
    				FileInputStream inputStream = new FileInputStream(file_read_from);
    				// Length is cast to int, and the output has the same length, which lets
    				// file_decryption recover the shift amount from the encoded file length.
    				int size = (int) (file_read_from.length());
    				byte[] fileContent = new byte[size];
    				inputStream.read(fileContent);
    				inputStream.close();
    				byte[] e_fileContent = new byte[size];
    				
    				if (size==0){
    					return status;
    				}
    				
    				// each byte is shifted by the file size plus its position
    				for(int i = 0; i<=size-1;i++){
    					e_fileContent[i] = (byte) (fileContent[i]+size+i);
    				}
    				
    				FileOutputStream outStream = new FileOutputStream(file_encrypted);
    				
    				outStream.write(e_fileContent);
    				outStream.close();
    				status = true;

    		   } catch (FileNotFoundException e) {
    				e.printStackTrace();
    	        	Toast toast = Toast.makeText(this, "file not found...", Toast.LENGTH_SHORT);
    	        	toast.show();
    				status = false;
    		   } catch (IOException e) {
    				e.printStackTrace();
    				status = false;
    		   }
    	   } else {
	        	Toast toast = Toast.makeText(this, "file not found...", Toast.LENGTH_SHORT);
	        	toast.show();
    		   status = false;
    	   }

		   return status;
	   }
	   
	   public boolean file_decryption(File file_decrypted, File file_encrypted){
		   boolean status = true;
		   
    	   if (file_encrypted.exists())
    	   {
    		   try{
    				FileInputStream inputStream = new FileInputStream(file_encrypted);
    				int size = (int) (file_encrypted.length());
    				byte[] e_fileContent = new byte[size];
    				inputStream.read(e_fileContent);
    				inputStream.close();
    				byte[] fileContent = new byte[size];
    				
    				if (size==0){
    					return status;
    				}
    				
    				// Subtracts the same size plus index; since byte arithmetic wraps modulo 256,
    				// 13,24,35 at size 3 return to 10,20,30.
    				for(int i = 0; i<=size-1;i++){
    					fileContent[i] = (byte) (e_fileContent[i]-size-i);
    				}
    				
    				FileOutputStream outStream = new FileOutputStream(file_decrypted);
    				outStream.write(fileContent);
    				outStream.close();
    				status = true;

    		   } catch (FileNotFoundException e) {
    				e.printStackTrace();
    	        	Toast toast = Toast.makeText(this, "file not found...", Toast.LENGTH_SHORT);
    	        	toast.show();
    				status = false;

    		   } catch (IOException e) {
    				e.printStackTrace();
    				status = false;

    		   }
    	   } else {
	        	Toast toast = Toast.makeText(this, "file not found...", Toast.LENGTH_SHORT);
	        	toast.show();
				status = false;
    	   }
		   
		   return status;
	   }
	   
	   
	   public boolean stringTofile_encryption(String original_string, File file_encrypted){
		   boolean status=true;

				try{
					
					// getBytes uses the platform default charset, as new String in
					// fileTostring_decryption does, so a round trip on one device restores the
					// text.
					byte[] fileContent = original_string.getBytes();
					int size = original_string.getBytes().length;
					byte[] e_fileContent = new byte[size];
					
					if (size==0){
						return status;
					}
					
					// Size counts bytes, not characters; "Hi" has size 2, so 72 becomes 74 and 105
					// becomes 108.
					for(int i = 0; i<=size-1;i++){
						e_fileContent[i] = (byte) (fileContent[i]+size+i);
					}
					
					FileOutputStream outStream = new FileOutputStream(file_encrypted);
					outStream.write(e_fileContent);
					outStream.close();
					status = true;
					
				} catch (FileNotFoundException e) {
					e.printStackTrace();
		        	Toast toast = Toast.makeText(this, "file not found...", Toast.LENGTH_SHORT);
		        	toast.show();
					status = false;
					
				} catch (IOException e) {
					e.printStackTrace();
					status = false;
				}
			

		   return status;
	   }
	   

	   /**
	    * Returns null for an empty file, a missing file or a read error, so callers receive null
	    * rather than an empty string.
	    */
	   public String fileTostring_decryption(File file_encrypted){
			try{
				
				String new_string = null ;
				FileInputStream inputStream = new FileInputStream(file_encrypted);
				int size = (int) (file_encrypted.length());
				byte[] e_fileContent = new byte[size];
				inputStream.read(e_fileContent);
				inputStream.close();
				byte[] fileContent = new byte[size];
				
				if (size==0){
					return new_string;
				}

				for(int i = 0; i<=size-1;i++){
					fileContent[i] = (byte) (e_fileContent[i]-size-i);
				}
				
				new_string=new String(fileContent);
				
				
				return new_string;

			} catch (FileNotFoundException e) {
				e.printStackTrace();
	        	Toast toast = Toast.makeText(this, "file not found...", Toast.LENGTH_SHORT);
	        	toast.show();
	        	return null;
			} catch (IOException e) {
				e.printStackTrace();
	        	return null;
			}
	   }   
	   
	   
	   /**
	    * Chooses the next screen from the "loc_ref" flags; when "flag_refInfo" is set it only
	    * clears all notifications and stays here with every page hidden.
	    */
	   void afterAnimation()
	   {


			SharedPreferences mLocation = this.getSharedPreferences("loc_ref", MODE_PRIVATE);
	   		SharedPreferences.Editor editor = mLocation.edit();
   			
	   		// Final values: 4 when onService is set, 1 when parking is set and GPS is enabled, 2
	   		// when parking is set and GPS is off, 3 when no parking is set.
	   		int current_color=4;
   			locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
   			
        	boolean ref_req_flag = false;
        	boolean reset_flag = false;
        	boolean parking_to_be_claimed = false;
        	
        	ref_req_flag = mLocation.getBoolean("flag_refInfo",false);
        	if (ref_req_flag==false)
        	{
        	
	        	reset_flag = mLocation.getBoolean("flag_onService",false);
        		current_color=1;

    	    	
	        	if (reset_flag==false)
	        	{
	        		parking_to_be_claimed = mLocation.getBoolean("parking_set",false);
	            	
	            	if (parking_to_be_claimed==true)
	            	{
	            		if (locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER ))
	            		{
	            			current_color=1;
	            		} else {
	            			current_color=2;
	            		}

	            	} else {
	            		current_color=3;
	            	}
	            	
	        	} else {
					current_color=4;
	        	}
	        	
				// Saved only on the refInfo-false path, so that case leaves any earlier
				// widget_color in place.
				editor.putInt("widget_color", current_color);
				
    			editor.commit();
				
	        	// onService set leads to MyLastDefenseSender, otherwise to the map; either way
	        	// this activity finishes.
	        	if (reset_flag==true)
	        	{
		           	startActivity(new Intent(this, MyLastDefenseSender.class));
		            finish();
	        	} else {
		           	startActivity(new Intent(this, MyGoogleMaps.class));
		            finish();
	        	}
        	}else {
				String ns = Context.NOTIFICATION_SERVICE;
		        NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(ns);
		        mNotificationManager.cancelAll();
	        }

	   }
	   
	   void pageCheck()
	   {
			SharedPreferences mLocation=this.getSharedPreferences("loc_ref", MODE_PRIVATE);

			pageTracker = mLocation.getInt("oobe_page_tracker", OOBE_PAGE_TRACKER_EULA_ID);
			
			// A stored value outside 0 to 3 matches no case, leaving the panels as the layout
			// inflated them.
			switch (pageTracker){
				case OOBE_PAGE_TRACKER_EULA_ID:
					eulaUI();
					break;
					
				case OOBE_PAGE_TRACKER_P1_ID:
					p1UI();
		    		break;

				case OOBE_PAGE_TRACKER_P2_ID:
					p2UI();
					break;

				case OOBE_PAGE_TRACKER_LAUNCH_ID:
					noOOBE_UI();
		    		afterAnimation();
		    		break;
			}
	   }
	   
	   
	   void eulaUI()
	   {
		    // Fades in only the panel being shown; the other two are hidden at once.
		    Animation tempAni = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
		    eulaUITrigger.startAnimation(tempAni);
			eulaUITrigger.setVisibility(View.VISIBLE);
			p1UITrigger.setVisibility(View.INVISIBLE);
			p2UITrigger.setVisibility(View.INVISIBLE);
			
			// Each call reschedules polling, so accept is re-enabled only after the user scrolls
			// again.
			eulaScrollDownMonitorStarted();


	   }
	   
	   void p1UI()
	   {
		    Animation tempAni = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
		    p1UITrigger.startAnimation(tempAni);
			eulaUITrigger.setVisibility(View.INVISIBLE);
			p1UITrigger.setVisibility(View.VISIBLE);
			p2UITrigger.setVisibility(View.INVISIBLE);
	   }
	   
	   
	   void p2UI()
	   {
		    Animation tempAni = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
		    p2UITrigger.startAnimation(tempAni);
			eulaUITrigger.setVisibility(View.INVISIBLE);
			p1UITrigger.setVisibility(View.INVISIBLE);
			p2UITrigger.setVisibility(View.VISIBLE);

	   }

	   void noOOBE_UI()
	   {
			eulaUITrigger.setVisibility(View.INVISIBLE);
			p1UITrigger.setVisibility(View.INVISIBLE);
			p2UITrigger.setVisibility(View.INVISIBLE);

	   }

	   // enables the EULA accept button once the text has been scrolled near its end
	   private Runnable eulaScrollDownMonitorTask = new Runnable() {
		      @Override
		      public void run() {
		    	  
		    	  // Remaining text is text height minus scroll offset minus viewport height. With
		    	  // text 2000, viewport 600 and scrollY 1250, remaining is 150, within the 200
		    	  // limit, so accept is enabled. At scrollY 1000 it is 400, so the task checks
		    	  // again after 500 ms.
		    	  if (textContent.getHeight()-scrollContent.getScrollY()-scrollContent.getHeight()<=textContent.getHeight()/10)
		    	  {
	        		    buttonEULAaccept.setTextColor(Color.WHITE);
	        		    buttonEULAaccept.setEnabled(true);
	        			buttonEULAaccept.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_eula_right_button_selector_general));
	        		    eulaScrollDownMonitorStopped();
		    	  } else {
	        			mEULEscrollingDownMonitorHandler.postDelayed(this, 500);
		    	  }
		      }
		    };
	   
		   private void eulaScrollDownMonitorStarted() {
			   // Removing first keeps a single pending task however often polling is started.
			   mEULEscrollingDownMonitorHandler.removeCallbacks(eulaScrollDownMonitorTask);
			   mEULEscrollingDownMonitorHandler.postDelayed(eulaScrollDownMonitorTask, 500);
		   }
		   
		   private void eulaScrollDownMonitorStopped() {
			   mEULEscrollingDownMonitorHandler.removeCallbacks(eulaScrollDownMonitorTask);
		   }
}
