/*
 * Holds at most one wake lock, in a static field. acquire releases any earlier lock first, so
 * repeated calls never stack. release does nothing when no lock is held.
 */
package com.fenvorio.driver2v.gcm;

import android.content.Context;
import android.os.PowerManager;

/**
 * Keeps the screen on while a push message is shown: acquire before, release after.
 */
public abstract class WakeLocker {

    private static PowerManager.WakeLock wakeLock;

    public static void acquire(Context context) {
        release();
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // These flags turn the screen on at acquire and keep it lit for a short time after
        // release.
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
                | PowerManager.ON_AFTER_RELEASE, "driver2v:message");
        wakeLock.acquire();
    }

    public static void release() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        wakeLock = null;
    }
}
