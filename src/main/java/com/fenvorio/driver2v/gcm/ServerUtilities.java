package com.fenvorio.driver2v.gcm;

import android.content.Context;

import com.google.android.gcm.GCMRegistrar;
import com.fenvorio.driver2v.helpers.AppHttpClient;
import com.fenvorio.driver2v.helpers.AppManager;

public final class ServerUtilities {

    /**
     * Register this account with the server.
     *
     * @param context application's context.
     * @param regId   registration id
     */
    public static void register(final Context context, final String regId) {
        // The token is stored locally before the server call, so it persists even if server
        // registration never succeeds.
        AppManager.getInstance().deviceToken = regId;
        AppManager.getInstance().save();
        AppHttpClient.getInstance().registerForNotifications(new AppHttpClient.Callback() {
            @Override
            public void onCompleted(int responseCode, String body) {
                // The server must reply with a body containing DEVICE_ADDED; any other body
                // triggers another full registration attempt, with no delay or retry limit.
                if (body.contains("DEVICE_ADDED")) {
                    GCMRegistrar.setRegisteredOnServer(context, true);
                } else {
                    register(context, regId);
                }
            }
        });

    }

    /**
     * Marks this device as no longer registered on the server.
     */
    public static void unregister(final Context context, final String regId) {
        // Only clears the local flag; the server is not contacted and the saved device token is
        // left as is.
        GCMRegistrar.setRegisteredOnServer(context, false);
    }

}
