/*
 * Robolectric tests of the ALARM_CHECK broadcast. Each check writes into loc_ref how old the last
 * fix is, the current speed and when slow movement began, and then sends the broadcast. The
 * assertions read back the bad-GPS and pedestrian flags, whether the spot-marking broadcast went
 * out, and which services were started or stopped.
 */
package com.motorola.cp.carfinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import org.junit.Test;

/** J14: the two-minute alarm check. */
public class AlarmCheckTest extends CarFinderTestBase {

    private static final long MINUTE = 60000;

    private void alarmCheck(long lastFixAgo, float speed, long slowFor) {
        long now = System.currentTimeMillis();
        // previous_point_timestamp lies 3000 ms before point_timestamp. time_stamp_lowspeek_start
        // is set slowFor before now, so a slowFor of 31 minutes means 31 minutes at low speed.
        prefs.edit().putLong("point_timestamp", now - lastFixAgo).putLong("previous_point_timestamp", now - lastFixAgo - 3000)
                .putFloat("point_speed", speed).putLong("time_stamp_lowspeek_start", now - slowFor).commit();
        // Clearing the broadcasts first makes spotMarked see only what this check sent.
        shadowOf(app).clearBroadcastIntents();
        broadcast(new Intent("com.motorola.cp.carfinder.action.ALARM_CHECK"));
    }

    private boolean spotMarked() {
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if (MyBroadCastReceiver.ACTION_CUSTOM_INTENT1.equals(sent.getAction())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void badGpsWhileTrackingByCarKitMarksTheSpot() throws InterruptedException {
        // With trigger_type 2 and flag_onService set, a stale fix marks the spot instead of only
        // raising the indicator.
        prefs.edit().putInt("trigger_type", 2).putBoolean("flag_onService", true).commit();
        alarmCheck(26 * MINUTE, 20, 0);
        assertTrue(spotMarked());
        assertTrue(prefs.getBoolean("manually_stop_ind", false));
        assertFalse(prefs.getBoolean("bad_gps_ind", true));
        waitForTimer(800);
        assertEquals(LAUNCH, nextStarted());
    }

    @Test
    public void badGpsWalkingAndNeitherAreTold() {
        // A fix 26 minutes old raises bad_gps_ind, but without the kit trigger no spot is marked.
        alarmCheck(26 * MINUTE, 20, 0);
        assertTrue(prefs.getBoolean("bad_gps_ind", false));
        assertFalse(spotMarked());

        // A recent fix at speed 1 after 31 minutes of slow movement raises ped_ind. A recent fix
        // at speed 20 then clears both indicators.
        alarmCheck(MINUTE, 1, 31 * MINUTE);
        assertTrue(prefs.getBoolean("ped_ind", false));

        alarmCheck(MINUTE, 20, 0);
        assertFalse(prefs.getBoolean("bad_gps_ind", true));
        assertFalse(prefs.getBoolean("ped_ind", true));
    }

    @Test
    public void screenOffAndNotRecordingRestartsTheBluetoothMonitor() {
        appStarted();
        // With the screen off and nothing recording, the check stops and restarts MonitorBTconn;
        // with the screen on, nothing is started.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        alarmCheck(MINUTE, 20, 0);
        assertEquals(MyBroadCastReceiver.MonitorBTconn.class.getName(), nextStopped());
        assertEquals(MyBroadCastReceiver.MonitorBTconn.class.getName(), nextStarted());

        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(true);
        alarmCheck(MINUTE, 20, 0);
        assertNull(nextStarted());
    }
}
