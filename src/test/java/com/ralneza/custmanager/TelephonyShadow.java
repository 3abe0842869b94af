/*
 * Defers each listen call to a task on the main looper, so a callback reaches the listener only
 * after the registering code has returned and the looper runs.
 */
package com.ralneza.custmanager;

import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelephonyManager;

/**
 * Android registers a phone state listener through the system and calls it back on the
 * listener's looper, after the caller has returned; Robolectric calls it back at once.
 */
@Implements(TelephonyManager.class)
public class TelephonyShadow extends ShadowTelephonyManager {
    @Implementation
    @Override
    protected void listen(PhoneStateListener listener, int flags) {
        // Until the posted task runs, listen has no effect at all, and this holds for a call that
        // stops listening as well as for one that starts.
        new Handler(Looper.getMainLooper()).post(() -> super.listen(listener, flags));
    }
}
