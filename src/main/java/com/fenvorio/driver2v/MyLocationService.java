package com.fenvorio.driver2v;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.fenvorio.driver2v.helpers.AppManager;

/**
 * Follows the device's location: keeps AppManager.myLocation and announces each change locally as
 * locationChanged. It runs in the foreground with a notification on the channel MainActivity
 * creates, whose id is the app name.
 */
public class MyLocationService extends Service implements LocationListener {

    public static final String locationChanged = "locationChanged";

    /**
     * Differs from GCMIntentService's id 2, so a push message never replaces this foreground
     * notification.
     */
    private static final int NOTIFICATION_ID = 1;
    /**
     * Updates come at most every 5000 ms and only after at least 10 m of movement.
     */
    private static final long MIN_TIME = 5000;
    private static final float MIN_DISTANCE = 10;

    private LocationManager locationManager;

    @Override
    public void onCreate() {
        super.onCreate();
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start may come from startForegroundService, which must be answered by startForeground.
        Notification notification = new NotificationCompat.Builder(this, getString(R.string.app_name))
                .setSmallIcon(R.drawable.car_pin)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.txt_location_service))
                .build();
        startForeground(NOTIFICATION_ID, notification);

        // Each start asks for updates again, so the earlier requests for this listener are dropped
        // first.
        locationManager.removeUpdates(this);
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            try {
                locationManager.requestLocationUpdates(provider, MIN_TIME, MIN_DISTANCE, this);
                Location last = locationManager.getLastKnownLocation(provider);
                // The last known fix only seeds myLocation while it is still empty; once any fix
                // is set, an older stored fix does not overwrite it.
                if (last != null && AppManager.getInstance().myLocation == null) {
                    onLocationChanged(last);
                }
            } catch (SecurityException | IllegalArgumentException e) {
                // No permission yet (MainActivity restarts the service once it is granted), or the
                // device lacks this provider.
            }
        }
        // The system recreates the service after killing it and calls this again, possibly with a
        // null intent, which this method does not read.
        return START_STICKY;
    }

    @Override
    public void onLocationChanged(Location location) {
        AppManager.getInstance().myLocation = location;
        AppManager.getInstance().postNotification(locationChanged);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the location manager from calling this listener after the service is gone.
        locationManager.removeUpdates(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
