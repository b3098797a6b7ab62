/*
 * Builds the shared state on process start, before any screen exists: AppManager from the saved
 * preferences, the HTTP client's context and the image loader. It then re-sends each system
 * connectivity change as a local networkStateChange broadcast carrying an isConnectingToInternet
 * flag. A lifecycle callback tracks whether MainActivity is in the foreground, and
 * isMainActivityVisible reports it.
 */
package com.fenvorio.driver2v;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.fenvorio.driver2v.activities.MainActivity;
import com.fenvorio.driver2v.helpers.AppHttpClient;
import com.fenvorio.driver2v.helpers.AppManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Sets up the shared state before any screen, tells whether MainActivity is visible and announces
 * network changes as AppManager.networkStateChange.
 */
public class GpuDriverApplication extends Application {

    /**
     * Static, so code without a reference to the application can read it. Only the lifecycle
     * callbacks below set it.
     */
    private static boolean mainActivityVisible;

    public static boolean isMainActivityVisible() {
        return mainActivityVisible;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // init replaces the AppManager singleton with one read from preferences. It runs first so
        // that the client setup and every later screen see the saved driver.
        AppManager.init(this);
        AppHttpClient.getInstance().setContext(this);
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));

        // Registered on the application, so it lasts as long as the process. The flag is asked of
        // AppHttpClient when the change arrives, not read from the system intent's extras.
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Intent change = new Intent(AppManager.networkStateChange);
                change.putExtra("isConnectingToInternet", AppHttpClient.getInstance().isConnectingToInternet());
                LocalBroadcastManager.getInstance(context).sendBroadcast(change);
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                // Resumed and paused mark when the screen is in the foreground; a subclass of
                // MainActivity also matches instanceof.
                if (activity instanceof MainActivity) {
                    mainActivityVisible = true;
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                if (activity instanceof MainActivity) {
                    mainActivityVisible = false;
                }
            }

            // The remaining callbacks are required by the interface and do nothing.
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }
}
