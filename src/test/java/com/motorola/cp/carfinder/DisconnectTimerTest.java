/*
 * Tests of the two LaunchService timers after a car kit disconnect. A LaunchService is built with
 * a kit trigger and a latest position, then timer 1 is forced to expire by back-dating its start
 * and sending SCREEN_ON. If the kit did not reconnect, the session ends. If it did, recording
 * restarts and timer2Expired is called directly, and average_speed decides whether the earlier
 * spot is restored or tracking goes on.
 */
package com.motorola.cp.carfinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import org.junit.Test;
import org.robolectric.Robolectric;

/** J13: the disconnect timers that LaunchService runs after a car kit disconnect. */
public class DisconnectTimerTest extends CarFinderTestBase {

    private MyBroadCastReceiver.LaunchService afterKitDisconnect() {
        appStarted();
        prefs.edit().putInt("trigger_type", 2).putLong("lat_latest", 45000000L).putLong("lon_latest", 7000000L).commit();
        MyBroadCastReceiver.LaunchService service =
                Robolectric.buildService(MyBroadCastReceiver.LaunchService.class).create().startCommand(0, 1).get();
        idle(200);
        forgetServices();
        return service;
    }

    /** Timer 1 runs out: the screen comes on more than 5.5 minutes after it started. */
    private void timer1RunsOut() {
        // 331000 ms is just over 5.5 minutes, which is 330000 ms.
        prefs.edit().putLong("di_timer_start_time", System.currentTimeMillis() - 331000).commit();
        broadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle(200);
    }

    @Test
    public void timer1EndsTheSessionWhenTheKitDidNotComeBack() {
        MyBroadCastReceiver.LaunchService service = afterKitDisconnect();
        assertTrue(prefs.getBoolean("bt_di_timer_on", false));
        assertTrue(prefs.getBoolean("screen_on_off_mon_receiver_reg", false));
        assertNotNull(service.timer1);
        assertTrue(prefs.getBoolean("parking_set", false));

        timer1RunsOut();
        assertFalse(prefs.getBoolean("bt_di_timer_on", true));
        assertEquals(LAUNCH, nextStopped());
        assertNull(nextStarted());
    }

    private MyBroadCastReceiver.LaunchService kitCameBackAndTimer2Runs() {
        MyBroadCastReceiver.LaunchService service = afterKitDisconnect();
        // Setting bt_di_buffered marks the kit as having reconnected while timer 1 ran; the new
        // latest position is expected to become the backup.
        prefs.edit().putBoolean("bt_di_buffered", true).putInt("trigger_type", 2)
                .putLong("lat_latest", 45000100L).putLong("lon_latest", 7000100L).commit();
        timer1RunsOut();
        assertEquals(GPS, nextStarted());
        assertTrue(prefs.getBoolean("in_gps_recording", false));
        assertEquals(45000100L, prefs.getLong("backup_latest_lat", 0));
        assertNotNull(service.timer2);
        forgetServices();
        return service;
    }

    @Test
    public void whenNotMovingAtTimer2sEndTheEarlierSpotIsPutBack() {
        MyBroadCastReceiver.LaunchService service = kitCameBackAndTimer2Runs();
        // timer2Expired is called directly instead of waiting for timer 2 to fire.
        service.timer2Expired();
        idle(200);
        assertEquals(45000100L, prefs.getLong("lat_latest", 0));
        assertEquals(7000100L, prefs.getLong("lon_latest", 0));
        assertFalse(prefs.getBoolean("in_gps_recording", true));
        assertFalse(prefs.getBoolean("bt_di_buffered", true));
        assertEquals(GPS, nextStopped());
        assertEquals(LAUNCH, nextStopped());
    }

    @Test
    public void whenMovingAtTimer2sEndTrackingGoesOn() {
        MyBroadCastReceiver.LaunchService service = kitCameBackAndTimer2Runs();
        // An average_speed of 8 makes the session count as moving. In the other test, with none
        // stored, the earlier spot is put back.
        prefs.edit().putFloat("average_speed", 8).commit();
        service.timer2Expired();
        idle(200);
        assertEquals(0, prefs.getLong("lat_latest", -1));
        assertTrue(prefs.getBoolean("in_gps_recording", false));
        assertEquals(LAUNCH, nextStopped());
        assertNull(nextStopped());
    }
}
