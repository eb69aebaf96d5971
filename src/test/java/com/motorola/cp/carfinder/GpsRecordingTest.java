/*
 * Tests the GPS recording service as a car kit connection starts it. recording() brings up the
 * app, the Bluetooth monitor and a kit connect, sets GPS on or off, and starts the service. Fixes
 * are fed through the shadow location manager or straight into the service's listener. The tests
 * then check the stored latest point, speeds and counters, the static ring buffer and its counter,
 * notifications and wait_for_gps. Other tests cover GPS turned off, SD logging and the periodic
 * relaunch task.
 */
package com.motorola.cp.carfinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Environment;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowPowerManager;

/** J9 GPS recording, started as a car kit connect starts it. */
public class GpsRecordingTest extends CarFinderTestBase {

    // Noon on a fixed day, so that the seconds of the day do not wrap.
    private static final long NOON = 1780000000000L - 1780000000000L % 86400000L + 43200000L;

    /**
     * Returns the started service so a test can call its locationListener directly, which handles
     * the fix synchronously in the test thread.
     */
    private MyBroadCastReceiver.gpsRecordingService recording(boolean gpsOn) {
        appStarted();
        bluetoothMonitor();
        kitEvent(BluetoothDevice.ACTION_ACL_CONNECTED, KIT, "00:11:22:33:44:55");
        gpsEnabled(gpsOn);
        MyBroadCastReceiver.gpsRecordingService service =
                Robolectric.buildService(MyBroadCastReceiver.gpsRecordingService.class).create().startCommand(0, 1).get();
        idle(0);
        forgetServices();
        return service;
    }

    private ShadowLocationManager locations() {
        return shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
    }

    @Test
    public void eachAccurateFixIsRecordedAndTheFirstIsAnnounced() {
        recording(true);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        ShadowLocationManager.RoboLocationRequest request = locations().getLegacyLocationRequests(LocationManager.GPS_PROVIDER).get(0);
        assertEquals(3000, request.getIntervalMillis());
        assertEquals(3f, request.getMinUpdateDistanceMeters(), 0);

        // The third argument is the accuracy in metres and the fourth the speed, as the speed
        // assertion below bears out.
        locations().simulateLocation(fix(45.0, 7.0, 5, 12, NOON));
        idle(0);
        // Coordinates are stored as micro-degrees computed in float, so 45.0 becomes 45000000; the
        // expected value repeats the float multiply to match its rounding.
        assertEquals((long) (45.0f * 1e6f), prefs.getLong("lat_latest", 0));
        assertEquals((long) (7.0f * 1e6f), prefs.getLong("lon_latest", 0));
        assertEquals(12f, prefs.getFloat("point_speed", 0), 0);
        // At speed 12 the low speed counter stays 0, and with one fix the average equals that
        // speed.
        assertEquals(0, prefs.getInt("low_speed_counter", -1));
        assertEquals(12f, prefs.getFloat("average_speed", 0), 0);
        assertEquals(1, MyBroadCastReceiver.backRetriveCounter);
        assertEquals("Car Finder: Location tracked", shadowOf(lastNotification()).getContentTitle().toString());
        assertFalse(prefs.getBoolean("wait_for_gps", true));
    }

    @Test
    public void aFixOverTenMetresIsIgnored() {
        MyBroadCastReceiver.gpsRecordingService service = recording(true);
        // An accuracy of exactly 10 is already rejected, so nothing is stored and wait_for_gps
        // stays set.
        service.locationListener.onLocationChanged(fix(45.0, 7.0, 10, 12, NOON));
        assertEquals(0, prefs.getLong("lat_latest", -1));
        assertEquals(0, MyBroadCastReceiver.backRetriveCounter);
        assertTrue(prefs.getBoolean("wait_for_gps", false));
    }

    @Test
    public void withAnotherTriggerTheFirstFixPostsGpsCaptured() {
        MyBroadCastReceiver.gpsRecordingService service = recording(true);
        // trigger_type changes after the service has started, and the first fix still picks up the
        // new value.
        prefs.edit().putInt("trigger_type", 1).commit();
        service.locationListener.onLocationChanged(fix(45.0, 7.0, 5, 12, NOON));
        assertEquals("GPS Captured", lastNotification().tickerText.toString());
    }

    @Test
    public void withSdLoggingTheFirstFixAlsoMakesTheRingBuffer() throws IOException {
        File folder = Files.createTempDirectory("log").toFile();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // log_enabled_2 is static, so the finally block resets it for the tests that run after
        // this one in the same JVM.
        MyBroadCastReceiver.log_enabled_2 = true;
        try {
            appStarted();
            gpsEnabled(true);
            ServiceController<MyBroadCastReceiver.gpsRecordingService> controller =
                    Robolectric.buildService(MyBroadCastReceiver.gpsRecordingService.class).create();
            // The folder is set between create and startCommand, so the service writes its log
            // into the temp directory.
            controller.get().sd_file_folder = folder.getPath() + "/";
            controller.startCommand(0, 1);
            // The static buffer and counter are cleared after the start, so the assertions see
            // only what the first fix builds.
            MyBroadCastReceiver.gps_back_retrive_info = null;
            MyBroadCastReceiver.backRetriveCounter = 0;
            controller.get().locationListener.onLocationChanged(fix(45.0, 7.0, 5, 12, NOON));
            assertEquals((int) (45.0f * 1e6f), MyBroadCastReceiver.gps_back_retrive_info[0][0]);
            assertTrue(new String(Files.readAllBytes(folder.listFiles()[0].toPath())).contains("!!1#"));
        } finally {
            MyBroadCastReceiver.log_enabled_2 = false;
        }
    }

    @Test
    public void theRingBufferWrapsAfterFourHundredFixes() {
        MyBroadCastReceiver.gpsRecordingService service = recording(true);
        // i runs from 0 to 400, giving 401 fixes one second and about 1.1 m apart; the 401st wraps
        // to slot 0, so the counter reads 1 and slot 0 holds 45.004.
        for (int i = 0; i <= 400; i++) {
            service.locationListener.onLocationChanged(fix(45.0 + i * 1e-5, 7.0, 5, 12, NOON + i * 1000L));
        }
        assertEquals(1, MyBroadCastReceiver.backRetriveCounter);
        assertEquals((int) ((float) (45.0 + 400 * 1e-5) * 1e6f), MyBroadCastReceiver.gps_back_retrive_info[0][0]);
        assertEquals(399, MyBroadCastReceiver.gps_back_retrive_info[3][0]);
        assertEquals(398, MyBroadCastReceiver.gps_back_retrive_info[3][399]);
    }

    @Test
    public void theSpotIsTheFirstPointFiveMetresBackFromThirtySecondsAgo() {
        MyBroadCastReceiver.gpsRecordingService service = recording(true);
        // Driving at t=0, then parked 11 m further north from t=10 s on.
        service.locationListener.onLocationChanged(fix(45.0, 7.0, 5, 10, NOON));
        // Five parked fixes at t = 10, 20, 30, 40 and 50 s, each at speed 0, bring the low speed
        // counter to 5.
        for (int t = 10; t <= 50; t += 10) {
            service.locationListener.onLocationChanged(fix(45.0001, 7.0, 5, 0, NOON + t * 1000L));
        }
        assertEquals(2, prefs.getInt("index_latest_2", -1));
        assertEquals(0, prefs.getInt("index_latest_3", -1));
        assertEquals(0, prefs.getInt("index_latest_4", -1));
        // The spot is expected at the driving fix from t=0, not at the parked position.
        assertEquals((long) (45.0f * 1e6f), prefs.getLong("lat_latest", 0));
        assertEquals(5, prefs.getInt("low_speed_counter", 0));
    }

    @Test
    public void gpsTurnedOffIsAnnounced() {
        recording(true);
        gpsEnabled(false);
        idle(0);
        assertEquals("GPS Not Captured", lastNotification().tickerText.toString());
        assertTrue(prefs.getBoolean("wait_for_gps", false));
    }

    @Test
    public void gpsOffAtTheStartIsAnnouncedTwoSecondsLater() throws InterruptedException {
        recording(false);
        // 2500 ms covers the two-second delay with margin.
        waitForTimer(2500);
        assertEquals("Motorola Car Finder cannot capture GPS", shadowOf(lastNotification()).getContentTitle().toString());
    }

    @Test
    public void everyFiveMinutesRecordingRestartsAndBadGpsMarksTheSpot() throws InterruptedException {
        MyBroadCastReceiver.gpsRecordingService service = recording(true);
        prefs.edit().putBoolean("bad_gps_ind", true).commit();
        // Runs the relaunch task directly instead of waiting five minutes; with bad_gps_ind set,
        // it is expected to restart GPS, clear the flag and broadcast the mark action.
        new GpsRecordingRelaunchTask(service).run();
        idle(0);
        assertEquals(GPS, nextStopped());
        assertEquals(GPS, nextStarted());
        assertTrue(prefs.getBoolean("manually_stop_ind", false));
        assertFalse(prefs.getBoolean("bad_gps_ind", true));
        // The mark is read as the last intent broadcast by the application.
        Intent mark = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(MyBroadCastReceiver.ACTION_CUSTOM_INTENT1, mark.getAction());
        waitForTimer(800);
        assertEquals(LAUNCH, nextStarted());
    }
}
