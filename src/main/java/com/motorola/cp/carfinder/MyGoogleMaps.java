/*
 * Reads the stored parking spot once, at creation. While the screen is in front, it listens for
 * GPS fixes and orientation readings. Each fix updates the distance text, and both kinds of event
 * feed updateArrow, which hands the turn angle and view size to SampleView1 and redraws it.
 * Listeners are registered in onResume and removed in onPause, so no updates arrive while the
 * activity is paused.
 */
package com.motorola.cp.carfinder;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * The car screen: the distance and the compass arrow to the parking spot that LaunchService
 * stored in loc_ref.
 */
public class MyGoogleMaps extends Activity implements LocationListener, SensorEventListener {

	SampleView1 compassView;
	TextView distanceText;
	Location parkingSpot;
	Location currentLocation;
	LocationManager locationManager;
	SensorManager sensorManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mcf_main);

		compassView = (SampleView1) findViewById(R.id.mycompassview);
		distanceText = (TextView) findViewById(R.id.textView_distance);
		compassView.compass_color = 0xFFD32F2F;
		compassView.compass_color_1 = 0xFF000000;
		compassView.compass_color_2 = 0xFF1E5AA8;

		SharedPreferences mLocation = getSharedPreferences("loc_ref", MODE_PRIVATE);
		if (mLocation.getBoolean("parking_set", false)) {
			parkingSpot = new Location(LocationManager.GPS_PROVIDER);
			// The coordinates are stored as degrees times a million, so a stored 45000000 becomes
			// 45.0 degrees.
			parkingSpot.setLatitude(mLocation.getLong("lat_parking", 0) / 1e6);
			parkingSpot.setLongitude(mLocation.getLong("lon_parking", 0) / 1e6);
		} else {
			// Without a stored spot, parkingSpot stays null, so neither the distance nor the arrow
			// is ever updated, and the no-record title is shown instead.
			findViewById(R.id.textView_default_noRec_title).setVisibility(View.VISIBLE);
		}

		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Using the last known fix fills in the distance at once, without waiting for the first
		// new update.
		Location lastFix = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (lastFix != null) {
			onLocationChanged(lastFix);
		}
		// Updates come at most every 3000 ms, and only after a move of at least 3 metres.
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3000, 3, this);
		sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_UI);
	}

	@Override
	protected void onPause() {
		locationManager.removeUpdates(this);
		sensorManager.unregisterListener(this);
		super.onPause();
	}

	public void onLocationChanged(Location location) {
		currentLocation = location;
		if (parkingSpot != null) {
			distanceText.setText(Math.round(location.distanceTo(parkingSpot)) + " m");
			updateArrow();
		}
	}

	public void onSensorChanged(SensorEvent event) {
		// values[0] is the azimuth in degrees; the clone keeps the reading apart from the event
		// object.
		compassView.mValues = event.values.clone();
		updateArrow();
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	// The arrow points up, so it is turned by the heading less the bearing to the spot.
	void updateArrow() {
		if (compassView.mValues == null || currentLocation == null || parkingSpot == null) {
			return;
		}
		// With a heading of 90 degrees and a bearing of 30 degrees to the spot, the arrow is
		// turned by 60 degrees.
		compassView.degree_in_memory = compassView.mValues[0] - currentLocation.bearingTo(parkingSpot);
		// The view's size is read on each update, so it reflects the current layout.
		compassView.window_w = compassView.getWidth();
		compassView.window_h = compassView.getHeight();
		compassView.invalidate();
	}
}
