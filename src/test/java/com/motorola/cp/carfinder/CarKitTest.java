/*
 * Robolectric tests of how Bluetooth car kit events change loc_ref and start or stop services.
 * Before each test the app and MonitorBTconn are started. The tests then send ACL connect or
 * disconnect events for one MAC and check the stored trigger, backup and timer flags and the queue
 * of started and stopped services. Connect tests cover which buffered and timer states start
 * recording. Disconnect tests contrast a session begun 5 seconds ago with one begun a minute ago,
 * the adapter turning off, and a session started by another trigger.
 */
package com.motorola.cp.carfinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothDevice;
import org.junit.Before;
import org.junit.Test;

/** J6 the car kit connects, J7 it disconnects or the adapter turns off. */
public class CarKitTest extends CarFinderTestBase {

    private static final String MAC = "00:11:22:33:44:55";

    @Before
    public void monitorRuns() {
        appStarted();
        bluetoothMonitor();
    }

    private void connect(String name) {
        kitEvent(BluetoothDevice.ACTION_ACL_CONNECTED, name, MAC);
    }

    private void disconnect() {
        kitEvent(BluetoothDevice.ACTION_ACL_DISCONNECTED, KIT, MAC);
    }

    @Test
    public void kitConnectStartsRecordingAndBacksUpTheLastSpot() {
        // Seeds a latest position and a set spot, so the test can see them copied to the backup
        // keys and lat_latest reset to 0.
        prefs.edit().putLong("lat_latest", 45000000L).putBoolean("parking_set", true).commit();
        connect(KIT);
        // A kit connect sets trigger_type to 2 and counts one connection in bt_trigger_counter.
        assertEquals(2, prefs.getInt("trigger_type", 0));
        assertEquals(1, prefs.getInt("bt_trigger_counter", 0));
        assertEquals(KIT, prefs.getString("bt_r_dev_conn_name", null));
        assertEquals(MAC, prefs.getString("bt_r_current_conn_mac", null));
        assertEquals(45000000L, prefs.getLong("backup_latest_lat", 0));
        assertTrue(prefs.getBoolean("backup_parking_set", false));
        assertEquals(0, prefs.getLong("lat_latest", -1));
        assertTrue(prefs.getBoolean("bt_di_buffered", false));
        assertTrue(prefs.getBoolean("in_gps_recording", false));
        assertEquals(GPS, nextStarted());
    }

    @Test
    public void anotherDeviceChangesNothing() {
        // A name other than KIT leaves trigger_type at its default and starts nothing.
        connect("Headset");
        assertEquals(0, prefs.getInt("trigger_type", 0));
        assertNull(nextStarted());
    }

    private boolean recordingStartsIn(boolean buffered, boolean timerOn) {
        // di_timer_start_time is set to now, so a running timer counts as freshly started and has
        // not reached its limit.
        prefs.edit().putBoolean("bt_di_buffered", buffered).putBoolean("bt_di_timer_on", timerOn)
                .putLong("di_timer_start_time", System.currentTimeMillis()).commit();
        connect(KIT);
        return nextStarted() != null;
    }

    @Test
    public void theFourConnectStatesDecideWhetherRecordingStarts() {
        assertTrue(recordingStartsIn(false, false));
        assertTrue(recordingStartsIn(true, false));
        // When the connection is buffered and the timer is running, recording does not start and
        // the timer stays on.
        assertFalse(recordingStartsIn(true, true));
        assertTrue(prefs.getBoolean("bt_di_timer_on", false));

        // The timer runs: the connection is only buffered, until the timer is past 5.5 minutes.
        assertFalse(recordingStartsIn(false, true));
        assertTrue(prefs.getBoolean("bt_di_buffered", false));
        // A di_timer_start_time of 1 puts the timer start far in the past, beyond the 5.5 minutes,
        // so the next connect starts recording and turns the timer off.
        prefs.edit().putBoolean("bt_di_buffered", false).putLong("di_timer_start_time", 1).commit();
        connect(KIT);
        assertEquals(GPS, nextStarted());
        assertFalse(prefs.getBoolean("bt_di_timer_on", true));
    }

    private void recordingByKit(long startedMsAgo) {
        // Describes a session that the kit began startedMsAgo, with a backup spot at 45000000 and
        // 7000000 ready to be restored.
        prefs.edit().putInt("trigger_type", 2).putInt("bt_trigger_counter", 1).putBoolean("bt_di_buffered", true)
                .putBoolean("bt_di_timer_on", false).putLong("di_start_time", System.currentTimeMillis() - startedMsAgo)
                .putBoolean("in_gps_recording", true).putLong("backup_latest_lat", 45000000L)
                .putLong("backup_latest_lon", 7000000L).putBoolean("backup_parking_set", true).commit();
    }

    private void assertTimerArmedAndSpotFixedLater() throws InterruptedException {
        assertTrue(prefs.getBoolean("bt_di_timer_on", false));
        assertFalse(prefs.getBoolean("bt_di_buffered", true));
        assertFalse(prefs.getBoolean("in_gps_recording", true));
        assertEquals(GPS, nextStopped());
        launchServiceStartsHalfASecondLater();
    }

    @Test
    public void lateDisconnectArmsTheTimerAndFixesTheSpot() throws InterruptedException {
        // A session 60000 ms old counts as a late disconnect; the 5000 ms in the early test counts
        // as an early one.
        recordingByKit(60000);
        disconnect();
        assertEquals(0, prefs.getInt("bt_trigger_counter", -1));
        assertEquals(MAC, prefs.getString("bt_r_current_disconn_mac", null));
        assertTrue(prefs.getBoolean("flag_dnaa_GPSparking", false));
        assertTimerArmedAndSpotFixedLater();
    }

    @Test
    public void adapterTurnedOffActsAsADisconnect() throws InterruptedException {
        recordingByKit(60000);
        adapterOff();
        assertTimerArmedAndSpotFixedLater();
    }

    @Test
    public void earlyDisconnectRestoresTheLastSpotStopsRecordingAndRestartsLaunchService() {
        // After an early disconnect, the backup returns to the latest keys, only the GPS service
        // is stopped, and LaunchService starts at once rather than half a second later.
        recordingByKit(5000);
        disconnect();
        assertEquals(45000000L, prefs.getLong("lat_latest", 0));
        assertEquals(7000000L, prefs.getLong("lon_latest", 0));
        assertTrue(prefs.getBoolean("parking_set", false));
        assertFalse(prefs.getBoolean("bt_di_buffered", true));
        assertFalse(prefs.getBoolean("in_gps_recording", true));
        assertEquals(GPS, nextStopped());
        // The null confirms that nothing other than the GPS service was stopped.
        assertNull(nextStopped());
        assertEquals(LAUNCH, nextStarted());
    }

    @Test
    public void disconnectWithAnotherTriggerRestoresTheDockBackups() {
        // With trigger_type 1, a disconnect restores memo_GPSparking from its dock backup, clears
        // flag_dnaa_GPSparking and resets the kit counters.
        prefs.edit().putInt("trigger_type", 1).putInt("bt_trigger_counter", 2).putBoolean("bt_di_buffered", true)
                .putBoolean("memo_GPSparking_dock_backup", true).putBoolean("flag_dnaa_GPSparking", true).commit();
        disconnect();
        assertTrue(prefs.getBoolean("memo_GPSparking", false));
        assertFalse(prefs.getBoolean("flag_dnaa_GPSparking", true));
        assertEquals(0, prefs.getInt("bt_trigger_counter", -1));
        assertFalse(prefs.getBoolean("bt_di_buffered", true));
    }
}
