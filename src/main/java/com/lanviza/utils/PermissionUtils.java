package com.lanviza.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Arrays;

public class PermissionUtils {

    /**
     * Before Android O any app may start a package install; from O on the host's manifest must
     * list REQUEST_INSTALL_PACKAGES.
     */
    public static boolean canRequestPackageInstalls(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return true;
        }
        try {
            String[] requested = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
            // requestedPermissions is null when the manifest requests none; this checks only the
            // declaration, not whether the user allowed installs.
            return requested != null && Arrays.asList(requested).contains(Manifest.permission.REQUEST_INSTALL_PACKAGES);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
