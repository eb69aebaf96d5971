/*
 * Drives dock handling end to end. Each test writes a dock id where the getprop stub reads it and
 * broadcasts a dock event with a state. It then checks the stored preferences and which services
 * were started or stopped. A car dock with id 0x12C000 starts GPS recording, another id starts
 * nothing, and a desk dock only records its type. Undocking after a car dock stops GPS, and it
 * fixes the spot only when a trigger type was stored.
 */
package com.motorola.cp.carfinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import java.io.FileWriter;
import java.io.IOException;
import org.junit.Test;

/** J8: the car dock, read through the phone's getprop (stubs/getprop here). */
public class DockTest extends CarFinderTestBase {

    /**
     * Try-with-resources closes the property file before the broadcast, so the whole line is on
     * disk when the dock code reads it.
     */
    private void dock(int state, String whisperId) throws IOException {
        try (FileWriter properties = new FileWriter(System.getenv("GETPROP_PROPERTIES"))) {
            properties.write("hw.whisper=" + whisperId + "\n");
        }
        forgetServices();
        broadcast(new Intent(Intent.ACTION_DOCK_EVENT).putExtra(Intent.EXTRA_DOCK_STATE, state));
    }

    @Test
    public void authenticatedCarDockStartsRecording() throws IOException {
        dock(Intent.EXTRA_DOCK_STATE_CAR, "0x12C000");
        assertTrue(prefs.getBoolean("dock_auth_ind", false));
        assertEquals(1, prefs.getInt("trigger_type", 0));
        assertEquals(2, prefs.getInt("previous_dock_type", 0));
        assertTrue(prefs.getBoolean("in_gps_recording", false));
        assertTrue(prefs.getBoolean("wait_for_gps", false));
        assertEquals(GPS, nextStarted());
    }

    @Test
    public void anotherDockIdStartsNothing() throws IOException {
        dock(Intent.EXTRA_DOCK_STATE_CAR, "0x13D000");
        assertFalse(prefs.getBoolean("dock_auth_ind", true));
        assertEquals(0, prefs.getInt("trigger_type", 0));
        assertNull(nextStarted());
    }

    @Test
    public void deskDockIsOnlyRemembered() throws IOException {
        dock(Intent.EXTRA_DOCK_STATE_DESK, "0x12C000");
        // A desk dock is stored as type 1, against 2 for a car dock.
        assertEquals(1, prefs.getInt("previous_dock_type", 0));
        assertNull(nextStarted());
    }

    private void undockAfterCarDock(int triggerType) throws IOException {
        // Presets what a car dock leaves behind, so undocking can be tested without docking first;
        // the preset backup memo flag is expected to show up in memo_GPSparking.
        prefs.edit().putBoolean("dock_auth_ind", true).putInt("previous_dock_type", 2).putInt("trigger_type", triggerType)
                .putBoolean("in_gps_recording", true).putBoolean("memo_GPSparking_dock_backup", true).commit();
        dock(Intent.EXTRA_DOCK_STATE_UNDOCKED, "");
        assertFalse(prefs.getBoolean("in_gps_recording", true));
        assertEquals(0, prefs.getInt("previous_dock_type", -1));
        assertTrue(prefs.getBoolean("memo_GPSparking", false));
        assertEquals(GPS, nextStopped());
    }

    @Test
    public void undockingFixesTheSpotHalfASecondLater() throws Exception {
        undockAfterCarDock(1);
        launchServiceStartsHalfASecondLater();
    }

    @Test
    public void undockingWithNoTriggerTypeFixesNoSpot() throws Exception {
        undockAfterCarDock(0);
        // 800 ms lies past the half-second delay the other undock test expects, so any start would
        // already have shown.
        waitForTimer(800);
        assertNull(nextStarted());
    }
}
