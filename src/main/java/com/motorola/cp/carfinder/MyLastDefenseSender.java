/*
 * Records a manual stop by committing manually_stop_ind=true to "loc_ref" and broadcasting
 * ACTION_CUSTOM_INTENT1, then finishes at once without showing a screen.
 * GpsRecordingLocationListener uses it as the intent of its roadster notification.
 */
package com.motorola.cp.carfinder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;

public class MyLastDefenseSender extends Activity {
	
	public final static String ACTION_CUSTOM_INTENT1= "com.cptest.parkingassist.action.DOCK_IN_04";
	public final static String ACTION_CUSTOM_INTENT2= "com.cptest.parkingassist.action.DOCK_OUT_04";
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences mLocation = getSharedPreferences("loc_ref",Context.MODE_PRIVATE);
    	Editor editor=mLocation.edit();
        
        editor.putBoolean("manually_stop_ind", true);
        // Commit the edits!
   		editor.commit();
		// commit() writes synchronously, so the flag is already stored when the broadcast goes
		// out.
		Intent intent2=new Intent(ACTION_CUSTOM_INTENT1);
        sendBroadcast(intent2);
           
         finish(); 
        
        
    }
	@Override
    protected void onPause() {
            super.onPause();
    }

    @Override
    protected void onResume() {
           super.onResume();

    }
}
