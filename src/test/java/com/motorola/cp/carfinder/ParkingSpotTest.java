/*
 * Covers ending a recording and storing the spot. Opening MyLastDefenseSender and broadcasting
 * ACTION_CUSTOM_INTENT2 both clear the recording state, stop GPS and start the launch service half
 * a second later. They differ in the flags they leave. LaunchService is also started directly with
 * a latest fix, to check how it picks the spot, including the drift rule after a mark, and which
 * p_N slot of the pool it writes.
 */
package com.motorola.cp.carfinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/** J10 marking the spot, J11 the manual stop, J12 the parking spot that LaunchService stores. */
public class ParkingSpotTest extends CarFinderTestBase {

    /**
     * Sets the state an active recording leaves, so the stop paths have something to clear.
     */
    private void recording() {
        appStarted();
        prefs.edit().putBoolean("in_gps_recording", true).putInt("trigger_type", 2).putInt("bt_trigger_counter", 1)
                .putBoolean("bt_di_buffered", true).commit();
    }

    private void assertRecordingStoppedAndSpotFixedLater() throws InterruptedException {
        assertFalse(prefs.getBoolean("in_gps_recording", true));
        assertEquals(0, prefs.getInt("trigger_type", -1));
        assertEquals(0, prefs.getInt("bt_trigger_counter", -1));
        assertFalse(prefs.getBoolean("bt_di_buffered", true));
        assertEquals(GPS, nextStopped());
        launchServiceStartsHalfASecondLater();
    }

    @Test
    public void markingTheSpotStopsRecordingAndFixesIt() throws InterruptedException {
        recording();
        // The activity finishes during setup, with no user input.
        Activity sender = Robolectric.buildActivity(MyLastDefenseSender.class).setup().get();
        assertTrue(sender.isFinishing());
        idle(0);
        assertTrue(prefs.getBoolean("manually_stop_ind", false));
        assertTrue(prefs.getBoolean("flag_dnaa_GPSparking", false));
        assertFalse(prefs.getBoolean("memo_GPSparking", true));
        assertRecordingStoppedAndSpotFixedLater();
    }

    @Test
    public void manualStopSetsTheMemoFlagsAndFixesTheSpot() throws InterruptedException {
        recording();
        broadcast(new Intent(MyBroadCastReceiver.ACTION_CUSTOM_INTENT2));
        assertTrue(prefs.getBoolean("memo_GPSparking", false));
        assertTrue(prefs.getBoolean("memo_noGPSparking", false));
        assertFalse(prefs.getBoolean("flag_dnaa_GPSparking", true));
        assertRecordingStoppedAndSpotFixedLater();
    }

    /**
     * flag_onService is set as a running recording sets it; LaunchService is expected to clear it.
     */
    private ServiceController<MyBroadCastReceiver.LaunchService> launch(long lat, long lon) {
        prefs.edit().putLong("lat_latest", lat).putLong("lon_latest", lon).putBoolean("flag_onService", true).commit();
        return Robolectric.buildService(MyBroadCastReceiver.LaunchService.class).create().startCommand(0, 1);
    }

    @Test
    public void theLatestFixBecomesTheParkingSpotInAFreeSlot() throws InterruptedException {
        prefs.edit().putInt("trigger_type", 1).putLong("time_stamp_latest", 1234L).commit();
        ServiceController<MyBroadCastReceiver.LaunchService> service = launch(45000000L, 7000000L);
        assertTrue(prefs.getBoolean("parking_set", false));
        assertEquals(45000000L, prefs.getLong("lat_parking", 0));
        assertEquals(7000000L, prefs.getLong("lon_parking", 0));
        assertFalse(prefs.getBoolean("p_0_valid", true));
        assertEquals(45000000L, prefs.getLong("p_0_lat_parking", 0));
        assertEquals(1234L, prefs.getLong("p_0_time_stamp", 0));
        // The SD path names the chosen slot, p_0 here, and the notification reports that the SD
        // card could not be accessed.
        assertEquals("/sdcard/carfindermeta/p_0/", prefs.getString("sd_path", null));
        assertEquals("Not able to access SD card:", shadowOf(lastNotification()).getContentTitle().toString());
        assertFalse(prefs.getBoolean("flag_onService", true));
        assertEquals(0, prefs.getInt("trigger_type", -1));
        // The service does not stop itself at once, only after a wait that 2500 ms covers.
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        waitForTimer(2500);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void bothCoordinatesZeroStoreNoSpot() {
        // Zero for both coordinates counts as no fix: no spot is set and no slot key is written.
        launch(0, 0);
        assertFalse(prefs.getBoolean("parking_set", true));
        assertFalse(prefs.contains("p_0_valid"));
    }

    /** After a mark, the spot depends on how far the latest fix lies from point _3. */
    private long spotAfterMark(long latestLat) {
        // Point _3 sits at 45.0 and point _4 about 1.1 km south; in micro-degrees of latitude, 90
        // is about 10 m, 180 about 20 m and 360 about 40 m north of _3.
        prefs.edit().putBoolean("manually_stop_ind", true).putLong("lat_latest_3", 45000000L)
                .putLong("lon_latest_3", 7000000L).putLong("lat_latest_4", 44990000L).putLong("lon_latest_4", 7000000L)
                .commit();
        launch(latestLat, 7000000L);
        // manually_stop_ind is consumed, so each call sets it again.
        assertFalse(prefs.getBoolean("manually_stop_ind", true));
        return prefs.getLong("lat_parking", 0);
    }

    @Test
    public void afterAMarkTheDriftRulePicksTheSpot() {
        assertEquals(44990000L, spotAfterMark(45000090L)); // 10 m: point _4
        assertEquals(45000180L, spotAfterMark(45000180L)); // 20 m: the latest fix
        assertEquals(45000000L, spotAfterMark(45000360L)); // 40 m: point _3
    }

    @Test
    public void thePoolGivesTheFirstFreeSlotElseTheOldestUnprotected() {
        // The same editor is reused, so its pending p_0 value is committed again with the later
        // batch.
        SharedPreferences.Editor editor = prefs.edit().putBoolean("p_0_valid", false);
        editor.commit();
        launch(45000000L, 7000000L);
        // Slot 0 is already in use, so the first free slot is 1.
        assertEquals(1, prefs.getInt("index_the_latest", -1));

        // Slots p_0 to p_29 get timestamps 1000 to 1029; p_0 is then set to 100 but protected, so
        // p_5 at 500 is the oldest unprotected slot and is reused.
        for (int i = 0; i < 30; i++) {
            editor.putBoolean("p_" + i + "_valid", false).putLong("p_" + i + "_time_stamp", 1000 + i);
        }
        editor.putBoolean("p_0_protected", true).putLong("p_5_time_stamp", 500).putLong("p_0_time_stamp", 100).commit();
        launch(45000000L, 7000000L);
        assertEquals(5, prefs.getInt("index_the_latest", -1));
        assertEquals(45000000L, prefs.getLong("p_5_lat_parking", 0));
    }
}
