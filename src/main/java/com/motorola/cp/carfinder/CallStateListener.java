/*
 * Records each telephony call-state change into the preferences editor passed in by the monitor
 * service.
 */
package com.motorola.cp.carfinder;

import android.content.SharedPreferences;
import android.telephony.PhoneStateListener;

class CallStateListener extends PhoneStateListener {

    final MyBroadCastReceiver.PhoneStateMonitorService service;
    private final SharedPreferences.Editor editor;

    CallStateListener(MyBroadCastReceiver.PhoneStateMonitorService service, SharedPreferences.Editor editor) {
        this.service = service;
        this.editor = editor;
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        // Each change overwrites "call_state", so only the latest state is kept.
        editor.putInt("call_state", state);
        editor.commit();
    }
}
