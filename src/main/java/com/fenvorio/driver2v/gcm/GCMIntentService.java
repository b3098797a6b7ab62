package com.fenvorio.driver2v.gcm;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.fenvorio.driver2v.R;
import com.fenvorio.driver2v.helpers.AppManager;
import com.fenvorio.driver2v.helpers.JsonParser;
import com.google.android.gcm.GCMBaseIntentService;

/**
 * What the push host calls: a message for the driver, or a change of this device's registration.
 */
public class GCMIntentService extends GCMBaseIntentService {

    /**
     * Differs from MyLocationService's id 1; each new message replaces the previous message's
     * notification.
     */
    private static final int NOTIFICATION_ID = 2;

    public GCMIntentService() {
        // The sender id the base class registers with.
        super(CommonUtilities.SENDER_ID);
    }

    @Override
    protected void onRegistered(Context context, String registrationId) {
        ServerUtilities.register(context, registrationId);
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
        ServerUtilities.unregister(context, registrationId);
    }

    /**
     * The "message" extra is the JSON payload that MainActivity's dialog reads; the notification
     * shows its "message" text in the channel MainActivity creates, whose id is the app name.
     */
    @Override
    protected void onMessage(Context context, Intent intent) {
        String message = intent.getStringExtra(CommonUtilities.EXTRA_MESSAGE);
        // Marks an unread message for whoever reads these preferences; apply writes in the
        // background.
        context.getSharedPreferences(AppManager.sharedPrefName, Context.MODE_PRIVATE).edit()
                .putBoolean("isNew", true).apply();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIFICATION_ID, new NotificationCompat.Builder(context, context.getString(R.string.app_name))
                .setSmallIcon(R.drawable.car_pin)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(JsonParser.getString(JsonParser.createObject(message), "message"))
                .build());
        // The raw JSON payload is passed on, while the notification shows only its "message" text.
        CommonUtilities.displayMessage(context, message);
    }
}
