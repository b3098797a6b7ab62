/*
 * Tells whether the app's manifest declares an activity: the package manager is asked for the
 * activity's info, and NameNotFoundException counts as not declared.
 */
package com.lanviza.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

public class ManifestUtils {

    public static boolean isActivityDeclared(Context context, Class<?> activityClass) {
        try {
            context.getPackageManager().getActivityInfo(new ComponentName(context, activityClass), 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
