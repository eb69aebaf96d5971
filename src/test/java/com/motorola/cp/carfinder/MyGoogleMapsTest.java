/*
 * Opens the car screen as the splash does once onboarding is finished (page tracker 3). It takes
 * the activity intent the splash started and builds MyGoogleMaps from it. One test stores a spot,
 * feeds a location and an orientation event, and checks the distance text and the arrow angle. The
 * other stores no spot and checks that the no-record title shows and no distance appears.
 */
package com.motorola.cp.carfinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

/** J15: the car screen, as mySplash opens it. */
public class MyGoogleMapsTest extends CarFinderTestBase {


    /**
     * Going through mySplash hands the car screen the same intent a real start would.
     */
    private MyGoogleMaps openFromSplash() {
        prefs.edit().putInt("oobe_page_tracker", 3).commit();
        mySplash splash = Robolectric.buildActivity(mySplash.class).setup().get();
        Intent opened = shadowOf(splash).getNextStartedActivity();
        return Robolectric.buildActivity(MyGoogleMaps.class, opened).setup().get();
    }

    @Test
    public void showsTheDistanceAndTurnsTheArrowToTheSpot() {
        // The spot lies 0.01 degree of longitude east of the phone at 45 N: about 788 m, bearing 90.
        prefs.edit().putBoolean("parking_set", true).putLong("lat_parking", 45000000L)
                .putLong("lon_parking", 7000000L).commit();
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // An orientation sensor is added so the screen has one to listen to; events are later
        // pushed to its listeners.
        Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        shadowOf(sensors).addSensor(orientation);
        // The phone's fix is simulated before the screen opens.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(fix(45.0, 6.99, 5, 0, System.currentTimeMillis()));

        MyGoogleMaps screen = openFromSplash();
        TextView distance = (TextView) screen.findViewById(R.id.textView_distance);
        assertEquals("788 m", distance.getText().toString());

        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(orientation, new float[] {30f, 0f, 0f}).build());
        SampleView1 arrow = (SampleView1) screen.findViewById(R.id.mycompassview);
        assertEquals(-60f, arrow.degree_in_memory, 0.5f);
        // window_w is expected to match the view's laid-out width.
        assertEquals(arrow.getWidth(), arrow.window_w);
        assertEquals(View.GONE, screen.findViewById(R.id.textView_default_noRec_title).getVisibility());
    }

    @Test
    public void withNoSpotStoredItSaysSoAndShowsNoDistance() {
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(fix(45.0, 6.99, 5, 0, System.currentTimeMillis()));
        MyGoogleMaps screen = openFromSplash();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.textView_default_noRec_title).getVisibility());
        assertEquals("", ((TextView) screen.findViewById(R.id.textView_distance)).getText().toString());
        // With no parking_set stored, parkingSpot stays null.
        assertNull(screen.parkingSpot);
    }
}
