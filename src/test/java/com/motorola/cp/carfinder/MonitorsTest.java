/*
 * Starts the two monitor services under Robolectric and checks what they register. The call state
 * monitor copies each telephony call state into the call_state preference. The Bluetooth monitor
 * registers three receivers and a repeating two-minute alarm. Destroying each service is expected
 * to undo this: a later call state is not stored, and no receiver or alarm is left.
 */
package com.motorola.cp.carfinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.telephony.TelephonyManager;
import java.util.List;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;

/** J4 the call state monitor, J5 the Bluetooth monitor. */
public class MonitorsTest extends CarFinderTestBase {

    @Test
    public void eachCallStateChangeIsStored() {
        // The controller is kept so the test can destroy the service later.
        ServiceController<MyBroadCastReceiver.PhoneStateMonitorService> service =
                Robolectric.buildService(MyBroadCastReceiver.PhoneStateMonitorService.class).create().startCommand(0, 1);
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertEquals(TelephonyManager.CALL_STATE_RINGING, prefs.getInt("call_state", -1));
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertEquals(TelephonyManager.CALL_STATE_OFFHOOK, prefs.getInt("call_state", -1));

        service.destroy();
        // After destroy the IDLE change is not stored and OFFHOOK remains, so no listener is
        // expected to survive onDestroy.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertEquals(TelephonyManager.CALL_STATE_OFFHOOK, prefs.getInt("call_state", -1));
    }

    /**
     * Filters by receiver class, so receivers registered elsewhere in the app don't change the
     * count.
     */
    private List<ShadowApplication.Wrapper> bluetoothReceivers() {
        return shadowOf(app).getRegisteredReceivers().stream()
                .filter(wrapper -> wrapper.getBroadcastReceiver() instanceof BluetoothStateReceiver)
                .collect(java.util.stream.Collectors.toList());
    }

    @Test
    public void bluetoothMonitorListensAndChecksEveryTwoMinutesUntilDestroyed() {
        ServiceController<MyBroadCastReceiver.MonitorBTconn> service =
                Robolectric.buildService(MyBroadCastReceiver.MonitorBTconn.class).create().startCommand(0, 1);
        List<ShadowApplication.Wrapper> receivers = bluetoothReceivers();
        // The receivers are checked in registration order: connect, disconnect, then adapter
        // state.
        assertEquals(3, receivers.size());
        assertTrue(receivers.get(0).getIntentFilter().hasAction("android.bluetooth.device.action.ACL_CONNECTED"));
        assertTrue(receivers.get(1).getIntentFilter().hasAction("android.bluetooth.device.action.ACL_DISCONNECTED"));
        assertTrue(receivers.get(2).getIntentFilter().hasAction("android.bluetooth.adapter.action.STATE_CHANGED"));

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // 120000 ms is two minutes; the alarm's pending intent carries the ALARM_CHECK action.
        assertEquals(120000, alarm.interval);
        assertEquals("com.motorola.cp.carfinder.action.ALARM_CHECK", shadowOf(alarm.operation).getSavedIntent().getAction());

        service.destroy();
        assertTrue(bluetoothReceivers().isEmpty());
        assertNull(alarms.getNextScheduledAlarm());
    }
}
