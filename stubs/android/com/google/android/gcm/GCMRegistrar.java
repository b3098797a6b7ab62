// Stand-in for Google's GCMRegistrar (the GCM client library, not served): keeps this device's
// registration state in the app's own preferences. There is no GCM service here, so no id is issued.
package com.google.android.gcm;

import android.content.Context;
import android.content.pm.PackageManager;

public final class GCMRegistrar {
    private static final String PREFERENCES = "com.google.android.gcm";

    /** Throws where the app can't be registered: the platform has no package manager to ask. */
    public static void checkDevice(Context context) {
        // Unlike the library, this doesn't throw when the Google Services Framework package is
        // missing.
        if (context.getPackageManager() == null) {
            throw new UnsupportedOperationException("Device does not have package manager");
        }
    }

    /** Throws when the app's own manifest can't be read. */
    public static void checkManifest(Context context) {
        try {
            context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Could not get package info for " + context.getPackageName(), e);
        }
    }

    /** The id saved for this device, or "" while it has none. */
    public static String getRegistrationId(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString("regId", "");
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                .putBoolean("onServer", flag).apply();
    }
}
