package com.fenvorio.driver2v.gcm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gcm.GCMRegistrar;
import com.fenvorio.driver2v.helpers.AppHttpClient;
import com.fenvorio.driver2v.helpers.AppManager;

public final class ServerUtilities {

    private static final int MAX_ATTEMPTS = 5;
    private static final long BACKOFF_MILLI_SECONDS = 2000;
    private static int attempts = 0;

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
                // triggers another full registration attempt after 2, 4, 8 and 16 s; after the
                // fifth refusal it is left until register is called again.
                if (body.contains("DEVICE_ADDED")) {
                    attempts = 0;
                    GCMRegistrar.setRegisteredOnServer(context, true);
                } else if (++attempts < MAX_ATTEMPTS) {
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            register(context, regId);
                        }
                    }, BACKOFF_MILLI_SECONDS << (attempts - 1));
                } else {
                    attempts = 0;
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
