/*
 * Keeps one AppManager in a static field. getInstance creates it lazily, and init replaces it with
 * one read from the saved preferences. Screens change the public fields directly, and those fields
 * persist only when save is called. reloadLiveData polls live_orders on a main-looper handler: it
 * replaces the three order lists, counts new and preferred orders against the previous reply, and
 * announces the result as a local reloadLiveData broadcast. Other local broadcasts go out by name
 * through postNotification.
 */
package com.fenvorio.driver2v.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;

import com.fenvorio.driver2v.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

/**
 * The app's shared state: the signed-in driver, the online state and the live bookings. The state
 * that outlives a restart is kept in the sharedPrefName preferences by save().
 */
public class AppManager {

    public static final String sharedPrefName = "driver2v";

    // Local broadcast names (postNotification).
    public static final String reloadLiveData = "reloadLiveData";
    public static final String userOnlineStateChanged = "userOnlineStateChanged";
    public static final String networkStateChange = "networkStateChange";
    public static final String goOffline = "goOffline";

    /** Time between two live_orders requests while the driver is signed in. */
    private static final long RELOAD_INTERVAL = 10000;

    /**
     * init swaps in a new object rather than resetting this one, so a reference taken before init
     * keeps the old state.
     */
    private static AppManager instance = null;

    public String userId = "";
    public String username = "";
    public String password = "";
    public boolean saveDetails;
    public boolean isLoggedIn;
    public boolean isFirstLogin = true;
    public boolean isOffline = true;
    public boolean isDocRequired = true;
    public boolean isPreBookingsSelected;
    public JSONObject userData = new JSONObject();
    public JSONObject userInfo = new JSONObject();
    public String deviceToken = "";
    public String onlineText = "";
    public Date onlineDate = new Date();
    public Location myLocation;

    /**
     * Each successful reply replaces the lists wholesale, so a list reference taken earlier keeps
     * the old contents.
     */
    public List<JSONObject> availableList = new ArrayList<>();
    public List<JSONObject> offloadList = new ArrayList<>();
    public List<JSONObject> currentList = new ArrayList<>();
    /** Orders of the last live reply that were not in the one before; MainActivity resets it. */
    public int diff;
    public int myPriorityCount;

    public int screenWidth;

    private Context context;
    private String udid;
    /**
     * Ids from the previous reply, which diff is measured against. The set starts empty, so the
     * first reply counts every order as new.
     */
    private Set<String> liveIds = new HashSet<>();
    /**
     * Bound to the main looper, so reloadTask runs on the UI thread whatever thread schedules it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable reloadTask = new Runnable() {
        @Override
        public void run() {
            reloadLiveData();
        }
    };

    /**
     * Lazy creation without locking. An instance made here before init has no context, so save,
     * postNotification and pxFromDp need init to have run.
     */
    public static AppManager getInstance() {
        if (instance == null) {
            instance = new AppManager();
        }
        return instance;
    }

    /**
     * Starts a fresh state read from the saved preferences; the application calls it before any
     * screen.
     */
    public static void init(Context context) {
        // A new object on every call, so unsaved changes to the previous instance are dropped.
        instance = new AppManager();
        instance.context = context.getApplicationContext();
        SharedPreferences prefs = instance.context.getSharedPreferences(sharedPrefName, Context.MODE_PRIVATE);
        instance.userId = prefs.getString("userId", "");
        instance.username = prefs.getString("username", "");
        instance.password = prefs.getString("password", "");
        instance.saveDetails = prefs.getBoolean("saveDetails", false);
        instance.isLoggedIn = prefs.getBoolean("isLoggedIn", false);
        instance.isFirstLogin = prefs.getBoolean("isFirstLogin", true);
        instance.isOffline = prefs.getBoolean("isOffline", true);
        instance.isDocRequired = prefs.getBoolean("isDocRequired", true);
        instance.isPreBookingsSelected = prefs.getBoolean("isPreBookingsSelected", false);
        instance.userData = JsonParser.createObject(prefs.getString("userData", "{}"));
        instance.userInfo = JsonParser.createObject(prefs.getString("userInfo", "{}"));
        instance.deviceToken = prefs.getString("deviceToken", "");
        instance.onlineText = prefs.getString("onlineText", "");
        // With no saved date, onlineDate becomes the current time.
        instance.onlineDate = new Date(prefs.getLong("onlineDate", System.currentTimeMillis()));
        // The random UUID is used only when no udid is saved. The save below stores it, so every
        // later start reads the same id.
        instance.udid = prefs.getString("udid", UUID.randomUUID().toString());
        instance.save();
    }

    public void save() {
        // commit writes synchronously on the calling thread. myLocation, the order lists and the
        // counts are not persisted.
        context.getSharedPreferences(sharedPrefName, Context.MODE_PRIVATE).edit()
                .putString("userId", userId)
                .putString("username", username)
                .putString("password", password)
                .putBoolean("saveDetails", saveDetails)
                .putBoolean("isLoggedIn", isLoggedIn)
                .putBoolean("isFirstLogin", isFirstLogin)
                .putBoolean("isOffline", isOffline)
                .putBoolean("isDocRequired", isDocRequired)
                .putBoolean("isPreBookingsSelected", isPreBookingsSelected)
                .putString("userData", userData.toString())
                .putString("userInfo", userInfo.toString())
                .putString("deviceToken", deviceToken)
                .putString("onlineText", onlineText)
                .putLong("onlineDate", onlineDate.getTime())
                .putString("udid", udid)
                .commit();
    }

    /**
     * This install's device id, made once and kept with the saved state.
     */
    public String getUdId() {
        return udid;
    }

    public void showAlert(Activity activity, String message) {
        DialogManager.getInstance().showAlert(activity, activity.getString(R.string.app_name), message, null);
    }

    public void openUrl(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public void postNotification(String name) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(name));
    }

    public float pxFromDp(float dp) {
        // Example: 16 dp at density 2.0 gives 32 px.
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public void initScreenWidthAndHeight(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
    }

    /**
     * A server date ("2019-05-01 14:30:00") as "01 May 2019"; anything else is returned as it is.
     */
    public String getDate(String serverDate) {
        try {
            // parse reads from the start and ignores trailing text. A value without the time part,
            // such as "2019-05-01", throws ParseException and comes back unchanged.
            Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).parse(serverDate);
            return new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH).format(date);
        } catch (ParseException e) {
            return serverDate;
        }
    }

    /**
     * The server no longer accepts this session: MainActivity signs the driver out.
     */
    public void logOut(Context context) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(goOffline));
    }

    /**
     * Asks live_orders for the driver's bookings, fills the three lists, counts the new and the
     * preferred orders and posts reloadLiveData. Repeats every RELOAD_INTERVAL while signed in.
     */
    public void reloadLiveData() {
        // Clearing the pending run first means that a call from elsewhere, such as after an order
        // action, does not start a second polling chain. When signed out, the chain stops here.
        handler.removeCallbacks(reloadTask);
        if (!isLoggedIn) {
            return;
        }
        // Sent as empty strings until the location service has a fix.
        String lat = myLocation == null ? "" : String.valueOf(myLocation.getLatitude());
        String lng = myLocation == null ? "" : String.valueOf(myLocation.getLongitude());
        AppHttpClient.getInstance().getLiveOrders(lat, lng, new AppHttpClient.Callback() {
            @Override
            public void onCompleted(int statusCode, String result) {
                // On a non-200 reply the old lists and counts stay, but the next poll is still
                // scheduled.
                if (statusCode == 200) {
                    JSONObject root = JsonParser.createObject(result);
                    availableList = JsonParser.getJsonObjectsList(root, "available");
                    offloadList = JsonParser.getJsonObjectsList(root, "offload");
                    currentList = JsonParser.getJsonObjectsList(root, "current");
                    countOrders();
                    postNotification(reloadLiveData);
                }
                // The next run is scheduled only from the reply, so two polls started by this
                // chain never overlap.
                handler.postDelayed(reloadTask, RELOAD_INTERVAL);
            }
        });
    }

    /**
     * Every entry is counted, so an id that appears in two lists adds to a count twice.
     */
    private void countOrders() {
        List<JSONObject> orders = new ArrayList<>(availableList);
        orders.addAll(offloadList);
        orders.addAll(currentList);
        Set<String> ids = new HashSet<>();
        // Example: previous ids {1,2} and a reply holding {2,3,4} give diff 2, and liveIds becomes
        // {2,3,4}.
        diff = 0;
        myPriorityCount = 0;
        for (JSONObject order : orders) {
            String id = JsonParser.getString(order, "id");
            ids.add(id);
            if (!liveIds.contains(id)) {
                diff++;
            }
            // preferred_status 1 marks a preferred order; any other value is not counted.
            if (JsonParser.getInt(order, "preferred_status") == 1) {
                myPriorityCount++;
            }
        }
        liveIds = ids;
    }
}
