/*
 * Shared Robolectric scaffolding for the car finder tests. It provides the application and its
 * loc_ref preferences, plus helpers that send broadcasts, run the main looper, read and drain the
 * recorded service starts and stops, and build Bluetooth devices, GPS fixes and a running
 * MonitorBTconn. Every broadcast helper goes through broadcast, which idles the main looper, so
 * the receiver's posted work is done before a test asserts.
 */
package com.motorola.cp.carfinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** What the tests share: the app, its loc_ref preferences and the services that it starts and stops. */
@RunWith(RobolectricTestRunner.class)
public abstract class CarFinderTestBase {

    /**
     * The device name the tests give the car kit in connect and disconnect events.
     */
    static final String KIT = "Motorola Roadster 2";
    /**
     * nextStarted and nextStopped return class names, so the tests compare them against these
     * strings.
     */
    static final String GPS = MyBroadCastReceiver.gpsRecordingService.class.getName();
    static final String LAUNCH = MyBroadCastReceiver.LaunchService.class.getName();

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * This is the same preferences file the app reads, so tests can seed its state before acting
     * and inspect it afterwards.
     */
    final SharedPreferences prefs = app.getSharedPreferences("loc_ref", Context.MODE_PRIVATE);

    static void idle(long ms) {
        // Runs the main-looper tasks that fall due within ms of simulated time; idle(0) runs only
        // the tasks already due.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /** Waits for a java.util.Timer task that the code scheduled, then runs what it posted. */
    static void waitForTimer(long ms) throws InterruptedException {
        // A real sleep is needed because a java.util.Timer runs on its own thread in wall-clock
        // time, which the main looper does not control. idle(0) then runs whatever the task posted
        // to the main thread.
        Thread.sleep(ms);
        idle(0);
    }

    void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        idle(0);
    }

    /** The app's start broadcasts, which also hand the receiver its context. */
    void appStarted() {
        broadcast(new Intent(MyBroadCastReceiver.ACTION_CUSTOM_CALL_STATE_MONITOR_SERVICE));
        forgetServices();
    }

    void forgetServices() {
        shadowOf(app).clearStartedServices();
        // Stops are drained one by one, so later nextStopped calls see only stops made after this
        // point.
        while (nextStopped() != null) {
            // drained
        }
    }

    String nextStarted() {
        Intent intent = shadowOf(app).getNextStartedService();
        // Returns null once nothing more was started, which the tests use to assert that no start
        // happened.
        return intent == null ? null : intent.getComponent().getClassName();
    }

    String nextStopped() {
        Intent intent = shadowOf(app).getNextStoppedService();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /** LaunchService, which fixes the spot, starts half a second later and not at once. */
    void launchServiceStartsHalfASecondLater() throws InterruptedException {
        assertNull(nextStarted());
        // 800 ms leaves a margin over the half-second delay for the timer thread.
        waitForTimer(800);
        assertEquals(LAUNCH, nextStarted());
    }

    void gpsEnabled(boolean on) {
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, on);
    }

    /** The notification posted last; the code cancels all others before it posts. */
    Notification lastNotification() {
        List<Notification> all = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        // Fails if nothing has been posted, because get(-1) on an empty list throws.
        return all.get(all.size() - 1);
    }

    static Location fix(double lat, double lon, float accuracy, float speed, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(accuracy);
        location.setSpeed(speed);
        location.setTime(time);
        return location;
    }

    /** MonitorBTconn as the receiver starts it, so that Bluetooth events reach its receiver. */
    MyBroadCastReceiver.MonitorBTconn bluetoothMonitor() {
        // startCommand(0, 1) passes flags 0 and start id 1 to onStartCommand, after create has run
        // onCreate.
        return Robolectric.buildService(MyBroadCastReceiver.MonitorBTconn.class).create().startCommand(0, 1).get();
    }

    static BluetoothDevice device(String name, String address) {
        // getRemoteDevice needs a well-formed MAC address string, such as the one CarKitTest uses.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    void kitEvent(String action, String name, String address) {
        broadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device(name, address)));
    }

    void adapterOff() {
        // Sends the adapter moving from STATE_ON to STATE_TURNING_OFF, which the car kit tests
        // expect to act as a disconnect.
        broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, BluetoothAdapter.STATE_ON)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_OFF));
    }
}
