/*
 * Runs the driver's main screen: a four-tab FragmentTabHost plus a navigation drawer whose items
 * swap fragments into a separate container. onCreate builds the tabs and views, loads the user's
 * name and picture, and asks for location permission. It then starts MyLocationService and
 * registers local broadcast receivers that update the Live badge, force the Dashboard tab when
 * AppManager reports offline, fade a no-connection banner, and sign out. Fragments pushed through
 * addFragment, openFragment or addFragmentInTabs are kept in per-container lists, so onBackPressed
 * can pop the newest one before the task goes to the background. Shared state lives on the
 * AppManager singleton, whose flags are read and written here and persisted with save().
 */
package com.fenvorio.driver2v.activities;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.fenvorio.driver2v.Constant;
import com.fenvorio.driver2v.GpuDriverApplication;
import com.fenvorio.driver2v.InputData;
import com.fenvorio.driver2v.MyLocationService;
import com.fenvorio.driver2v.R;
import com.fenvorio.driver2v.fragments.DashboardFragment;
import com.fenvorio.driver2v.fragments.FutureHistoryFragment;
import com.fenvorio.driver2v.fragments.GpuDriversFragment;
import com.fenvorio.driver2v.fragments.Invoices;
import com.fenvorio.driver2v.fragments.LiveFragment;
import com.fenvorio.driver2v.fragments.MyProfileFragment;
import com.fenvorio.driver2v.fragments.OffloadFragment;
import com.fenvorio.driver2v.gcm.CommonUtilities;
import com.fenvorio.driver2v.gcm.ServerUtilities;
import com.fenvorio.driver2v.gcm.WakeLocker;
import com.fenvorio.driver2v.helpers.AppHttpClient;
import com.fenvorio.driver2v.helpers.AppManager;
import com.fenvorio.driver2v.helpers.DialogManager;
import com.fenvorio.driver2v.helpers.JsonParser;
import com.fenvorio.driver2v.helpers.SingletonRest;
import com.fenvorio.driver2v.model.UserData;
import com.fenvorio.driver2v.preference.Preferences;
import com.fenvorio.driver2v.widgets.BadgeView;
import com.fenvorio.driver2v.widgets.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.theartofdev.edmodo.cropper.CropImage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * The activity is its own drawer listener, so every drawer menu click arrives in
 * onNavigationItemSelected.
 */
@SuppressLint("InflateParams")
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, Constant {

    /**
     * Prefix for relative paths returned by the server: the profile image path in updateUserInfo
     * and the document page in checkDoc.
     */
    private static final String LIVE_URL = "https://live.example/";
    private static final String TEST_URL = "http://test.example:88";

    /**
     * Request code passed to requestPermissions in onCreate and matched in
     * onRequestPermissionsResult; any value works as long as both sides agree.
     */
    private static final int MY_PERMISSIONS_REQUEST_LOCATION = 99;

    /**
     * Tab indices follow the order in which addTabs() adds the tabs (0 Dashboard, 1 Live, 2
     * Offload, 3 GPU drivers). They are compared with mTabHost.getCurrentTab() in the receivers,
     * in addFragmentInTabs and in onBackPressed, so reordering addTabs() means updating these
     * values too.
     */
    public static final int DASHBOARD_TAB = 0;
    public static final int LIVE_TAB = 1;
    public static final int OFFLOAD_TAB = 2;
    public static final int GPU_DRIVER_TAB = 3;
    public static final int INVOICE = 4;

    /**
     * Set in addTabs() and cleared in onDestroy; the tab listener, receivers, onResume and the
     * fragment methods all read it.
     */
    private FragmentTabHost mTabHost;
    /**
     * Back stack for the drawer container menu_frag_content_container. openFragment resets it to
     * one entry, addFragment appends to it, and onBackPressed pops from it before looking at any
     * tab stack.
     */
    private List<Fragment> frag = new ArrayList<Fragment>();
    /**
     * Source of the request map that updateUserInfo sends with the Retrofit profile call.
     */
    private InputData inputData;
    private Map<String, String> inputMap;
    private Preferences preferences;

    /**
     * One back stack per tab container. addFragmentInTabs fills the stack of whichever tab is
     * current at that moment, and onBackPressed pops the stack of the tab that is current then.
     */
    private List<Fragment> tabDashboardFragments = new ArrayList<Fragment>();
    private List<Fragment> tabLiveFragments = new ArrayList<Fragment>();
    private List<Fragment> tabOffloadFragments = new ArrayList<Fragment>();
    private List<Fragment> tabGpuDriversFragments = new ArrayList<Fragment>();
    private List<Fragment> invoicesFragments = new ArrayList<>();

    private TextView fullNameTxt;
    /**
     * Count bubble attached to the Live tab indicator; reloadDataReceiver shows it and the tab
     * change listener hides it when Live is selected.
     */
    private BadgeView liveBadge;
    private RoundedImageView userImg;
    /**
     * Banner whose alpha the network receiver animates; onCreate sets it straight to opaque when
     * there is no connection at launch.
     */
    private TextView txtNoInetConnection;

    /**
     * Receives the DISPLAY_MESSAGE_ACTION broadcasts registered in initGCM. The EXTRA_MESSAGE
     * extra is a JSON string that showDialogMessage parses. getExtras() is dereferenced directly,
     * so the intent must carry extras.
     */
    private final BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getExtras().getString(CommonUtilities.EXTRA_MESSAGE);
            showDialogMessage(message);
        }
    };

    /**
     * Prepares push messaging. It runs the GCMRegistrar device and manifest checks and creates the
     * notification channel on Android 8+. Once the Firebase instance token arrives asynchronously,
     * it is sent to the server through ServerUtilities.register. Finally, notificationReceiver is
     * subscribed to in-app message broadcasts.
     */
    private void initGCM() {

        GCMRegistrar.checkDevice(this);
        GCMRegistrar.checkManifest(this);
        GCMRegistrar.getRegistrationId(this);


        // Notification channels exist only from API 26; on older versions this block is skipped.
        // The channel id and visible name both come from app_name, so notifications that should
        // use this channel must be posted with that string as their channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.app_name);
            String description = getString(R.string.app_name);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(getString(R.string.app_name), name, importance);
            channel.setDescription(description);
            channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                    Notification.AUDIO_ATTRIBUTES_DEFAULT);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
        // The token comes back on a listener after onCreate has returned. Only success is handled,
        // so if the lookup fails, no registration is sent.
        FirebaseInstanceId.getInstance().getInstanceId()
        .addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
            @Override
            public void onSuccess(InstanceIdResult instanceIdResult) {
                ServerUtilities.register(MainActivity.this, instanceIdResult.getToken());
                Log.d("pepsi", "onSuccess");

            }
        });
        // Paired with the unregisterReceiver call for notificationReceiver in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver,
                new IntentFilter(CommonUtilities.DISPLAY_MESSAGE_ACTION));

    }

    /**
     * Parses the pushed JSON and shows its "message" field in a dialog that cannot be cancelled,
     * so only OK dismisses it. For example, {"message":"New order"} shows "New order" under the
     * title Notification. show() returns at once, so the wake lock is released as soon as the
     * dialog is on screen, not when OK is pressed.
     */
    private void showDialogMessage(String message) {
        final JSONObject root = JsonParser.createObject(message);
        message = JsonParser.getString(root, "message");
        JsonParser.getString(root, "adId");
        WakeLocker.acquire(getApplicationContext());

        {
            new AlertDialog.Builder(this)
                    .setIcon(0)
                    .setTitle("Notification")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // On OK, the flag isNew in the app's private shared preferences is set
                            // to false.
                            SharedPreferences mPrefs = getSharedPreferences(AppManager.sharedPrefName, MODE_PRIVATE);
                            SharedPreferences.Editor ed = mPrefs.edit();
                            ed.putBoolean("isNew", false);
                            // commit() writes to disk before returning, on the UI thread.
                            ed.commit();
                            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                            // cancelAll clears every notification this app has posted, not only
                            // the one behind this dialog.
                            notificationManager.cancelAll();


                        }
                    })

                    .setMessage(message)

                    .setCancelable(false)
                    .create().show();
        }

        // Releasing wake lock
        WakeLocker.release();
    }

    /**
     * AppManager.diff is used as the badge number. When it is positive, it is shown on the Live
     * badge unless Live is already the current tab, and it is then reset to 0 so the next
     * broadcast only reports what changed since. For example, diff=3 while on Dashboard shows "3";
     * while on Live nothing is shown, but diff still drops to 0.
     */
    private final BroadcastReceiver reloadDataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AppManager.getInstance().diff > 0) {
                if (mTabHost.getCurrentTab() != LIVE_TAB) {
                    liveBadge.setText(String.format("%d", AppManager.getInstance().diff));
                    liveBadge.show();
                }
                AppManager.getInstance().diff = 0;
            }
        }
    };

    /**
     * When AppManager.isOffline is set, jumps back to Dashboard, but only while
     * GpuDriverApplication reports this activity as visible. If it is hidden, onResume does the
     * same switch when the activity returns.
     */
    private final BroadcastReceiver userOnlineStateChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AppManager.getInstance().isOffline) {
                if (GpuDriverApplication.isMainActivityVisible()) {
                    mTabHost.setCurrentTab(DASHBOARD_TAB);
                }
            }
        }
    };

    /**
     * The boolean extra isConnectingToInternet decides which fade runs; a missing extra counts as
     * disconnected and shows the banner.
     */
    private final BroadcastReceiver networkStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isConnected = intent.getBooleanExtra("isConnectingToInternet", false);
            if (isConnected) {
                hideNoInetView();
            } else {
                showNoInetView();
            }
        }
    };

    /**
     * Every goOffline broadcast shows a toast and calls signOut, which opens SplashActivity and
     * finishes this activity.
     */
    private final BroadcastReceiver goOfflineReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Toast.makeText(MainActivity.this, "Driver is not logged in", Toast.LENGTH_SHORT).show();
            signOut();
        }
    };

    /**
     * Beyond the addTabs-before-initViews order, initViews must run before updateUserInfo and
     * initUserInfo, because their callbacks write to fullNameTxt and userImg. Both of those
     * methods fill the drawer header, so whichever response arrives last decides what it shows.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        inputData = new InputData();
        addTabs();
        initViews();
        updateUserInfo();
        initUserInfo();
        AppManager.getInstance().reloadLiveData();

        // If either location permission is missing, both are requested, and the answer arrives
        // later in onRequestPermissionsResult. The location service is started straight after,
        // whatever that answer turns out to be.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST_LOCATION);
        }
        startService(new Intent(this, MyLocationService.class));

        // Starts the same service again, as a foreground service on Android 8+. Starting a service
        // that is already running delivers another start command to the existing instance rather
        // than creating a new one.
        startGPSService();

        // The four receivers registered here, plus notificationReceiver, are removed in onDestroy.
        // LocalBroadcastManager delivers only broadcasts sent through it within this process.
        LocalBroadcastManager.getInstance(this).registerReceiver(reloadDataReceiver,
                new IntentFilter(AppManager.reloadLiveData));

        LocalBroadcastManager.getInstance(this).registerReceiver(userOnlineStateChangedReceiver,
                new IntentFilter(AppManager.userOnlineStateChanged));

        LocalBroadcastManager.getInstance(this).registerReceiver(networkStateReceiver,
                new IntentFilter(AppManager.networkStateChange));

        LocalBroadcastManager.getInstance(this).registerReceiver(goOfflineReceiver,
                new IntentFilter(AppManager.goOffline));

        // Shows the banner at once, without animation, when there is no connection at launch, so
        // it does not depend on a network broadcast arriving.
        if (!AppHttpClient.getInstance().isConnectingToInternet()) {
            txtNoInetConnection.setAlpha(1);
        }

        initGCM();

        AppHttpClient.getInstance().registerForNotifications(null);
    }

    private void showNoInetView() {
        // Fades in over 1000 ms, always starting from fully transparent, so a disconnect broadcast
        // while the banner is already visible makes it flash.
        ObjectAnimator alpha = ObjectAnimator.ofFloat(txtNoInetConnection, "alpha", 0, 1);
        alpha.setDuration(1000);
        alpha.start();
    }

    private void hideNoInetView() {
        // Mirror of showNoInetView: fades from opaque to transparent over 1000 ms.
        ObjectAnimator alpha = ObjectAnimator.ofFloat(txtNoInetConnection, "alpha", 1, 0);
        alpha.setDuration(1000);
        alpha.start();
    }

    /**
     * On first login, fires two requests: userData is only stored, while userInfo is stored and
     * then drawn into the drawer header. On later launches the cached userInfo JSON is drawn
     * directly. The header text is first_name and last_name joined by a space; for example,
     * {"first_name":"First","last_name":"Last"} gives "First Last".
     */
    private void initUserInfo() {
        if (AppManager.getInstance().isFirstLogin) {
            // The flag is cleared and saved before the requests finish, so if they fail, the next
            // launch skips fetching and draws whatever userInfo is cached.
            AppManager.getInstance().isFirstLogin = false;
            AppManager.getInstance().save();
            AppHttpClient.getInstance()
                    .showProgress(this)
                    .getUserData(new AppHttpClient.Callback() {
                        @Override
                        public void onCompleted(int resultCode, String message) {
                            // The reply is parsed and stored whatever resultCode holds.
                            AppManager.getInstance().userData = JsonParser.createObject(message);
                            AppManager.getInstance().save();
                        }
                    });

            AppHttpClient.getInstance()
                    .showProgress(this)
                    .getUserInfo("", new AppHttpClient.Callback() {
                        @Override
                        public void onCompleted(int resultCode, String message) {
                            AppManager.getInstance().userInfo = JsonParser.createObject(message);
                            AppManager.getInstance().save();
                            JSONObject data = AppManager.getInstance().userInfo;
                            fullNameTxt.setText(String.format("%s %s", JsonParser.getString(data, "first_name"), JsonParser.getString(data, "last_name")));
                            // The thumbnail URL from userInfo is loaded into the header avatar by
                            // Universal Image Loader.
                            ImageLoader.getInstance().displayImage(JsonParser.getString(data, "profileimg_thumb"), userImg);
                        }
                    });
        } else {
            JSONObject data = AppManager.getInstance().userInfo;
            fullNameTxt.setText(String.format("%s %s", JsonParser.getString(data, "first_name"), JsonParser.getString(data, "last_name")));
            ImageLoader.getInstance().displayImage(JsonParser.getString(data, "profileimg_thumb"), userImg);

        }
    }

    /**
     * Asynchronous Retrofit fetch of the profile, using InputData's map as parameters. When the
     * response has a body, it sets the header name and loads LIVE_URL plus the returned image
     * path. Picasso's memory and network caches are bypassed, so a changed picture at the same
     * path is fetched again. A failure or an empty body leaves the header unchanged.
     */
    public void updateUserInfo() {
        inputMap = inputData.data();
        SingletonRest.getInstance().getUserInfo(inputMap)
                .enqueue(new retrofit2.Callback<UserData>() {
                    @Override
                    public void onResponse(Call<UserData> call, Response<UserData> response) {
                        // A missing body, such as on an unsuccessful HTTP status, ends the
                        // callback before anything is dereferenced.
                        if (response.body() == null) return;
                        fullNameTxt.setText(response.body().getFirstName() + " "+ response.body().getLastName());
                        Picasso.with(MainActivity.this).load(LIVE_URL+ response.body().getProfileimg())
                                .networkPolicy(NetworkPolicy.NO_CACHE).memoryPolicy(MemoryPolicy.NO_CACHE)
                                .error(R.drawable.ic_avatar).placeholder(R.drawable.ic_avatar)
                                .into(userImg);


                    }

                    @Override
                    public void onFailure(Call<UserData> call, Throwable t) {

                    }
                });
    }

    /**
     * Loads the given local or remote image into the header avatar, with the same cache bypass and
     * avatar fallback as updateUserInfo. The uri is not stored anywhere.
     */
    public void setUserImage(Uri uri) {
        Picasso.with(this).load(uri).networkPolicy(NetworkPolicy.NO_CACHE).memoryPolicy(MemoryPolicy.NO_CACHE)
                .error(R.drawable.ic_avatar).placeholder(R.drawable.ic_avatar)
                .into(userImg);
    }

    /**
     * Called from onResume while isDocRequired is set, and the reply text is matched
     * case-insensitively. Text containing both "ok" and "docs_required" shows an alert whose
     * confirm opens LIVE_URL + "xml.php/"; the flag stays set, so the check repeats on the next
     * resume. Text containing "ok" but not "docs_required" clears the flag and saves it. Any other
     * text does nothing.
     */
    private void checkDoc() {
        AppHttpClient.getInstance().checkIfDocRequired(new AppHttpClient.Callback() {
            @Override
            public void onCompleted(int resultCode, final String message) {
                if (message.toLowerCase().contains("ok")) {
                    if (message.toLowerCase().contains("docs_required"))
                        DialogManager.getInstance().showAlert(MainActivity.this,
                                "",
                                getString(R.string.txt_doc_required_dialog_body),
                                new DialogManager.DialogResult() {
                                    @Override
                                    public void onDialogSubmitted() {
                                        AppManager.getInstance().openUrl(MainActivity.this, LIVE_URL + "xml.php/");
                                    }
                                });
                    else {
                        AppManager.getInstance().isDocRequired = false;
                        AppManager.getInstance().save();
                    }
                }

            }
        });
    }

    /**
     * Attaches the tab host to realtabcontent and adds four tabs, each identified by its localized
     * title string. The change listener sends every switch back to Dashboard while offline.
     * Calling setCurrentTab inside the listener re-enters it once with Dashboard; because
     * Dashboard is then current, TabHost makes no further change and the recursion stops.
     */
    private void addTabs() {
        mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                if (AppManager.getInstance().isOffline) {
                    mTabHost.setCurrentTab(DASHBOARD_TAB);
                } else {
                    // The tab id is getString(R.string.title_live), so the badge hides only when
                    // that string equals "Live" (ignoring case) in the active locale.
                    if (tabId.equalsIgnoreCase("Live")) {
                        liveBadge.hide();
                    }
                }
            }
        });


        // FragmentTabHost passes each bundle as the arguments of the fragment class it
        // instantiates; all of them are empty here.
        Bundle b1 = new Bundle();
        TabSpec tab1 = setIndicator(mTabHost.newTabSpec(getString(R.string.title_dashboard)),
                R.drawable.tab_dashboard_selector);
        mTabHost.addTab(tab1, DashboardFragment.class, b1);

        Bundle b2 = new Bundle();
        TabSpec tab2 = setIndicator(mTabHost.newTabSpec(getString(R.string.title_live)),
                R.drawable.tab_live_selector);
        mTabHost.addTab(tab2, LiveFragment.class, b2);

        Bundle b3 = new Bundle();
        TabSpec tab3 = setIndicator(mTabHost.newTabSpec(getString(R.string.title_start)),
                R.drawable.tab_offload_selector);

        mTabHost.addTab(tab3, OffloadFragment.class, b3);

        Bundle b4 = new Bundle();
        TabSpec tab4 = setIndicator(mTabHost.newTabSpec(getString(R.string.title_refer)),
                R.drawable.tab_gpu_driver_selector);
        mTabHost.addTab(tab4, GpuDriversFragment.class, b4);


    }

    /**
     * Inflates the shared tab layout with a null parent, which is why InflateParams is suppressed
     * on the class, and sets the icon selector on imgTab. That layout's rootView later serves as
     * the badge anchor in initViews.
     */
    public TabSpec setIndicator(TabSpec spec, int resid) {
        View v = LayoutInflater.from(this).inflate(R.layout.tab, null);
        ImageView ic = (ImageView) v.findViewById(R.id.imgTab);
        ic.setImageResource(resid);
        return spec.setIndicator(v);
    }

    /**
     * Wires the drawer: this activity handles item clicks, and clearing the tint list lets menu
     * icons keep their own colors. Tapping the header opens MyProfileFragment through openFragment
     * and closes the drawer. It also builds the Live badge and finds the no-connection banner.
     */
    private void initViews() {
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        navigationView.setItemIconTintList(null);
        preferences = new Preferences(this);

        View hView = navigationView.inflateHeaderView(R.layout.nav_header_main);

        userImg = (RoundedImageView) hView.findViewById(R.id.userImg);

        fullNameTxt = (TextView) hView.findViewById(R.id.fullNameTxt);

        hView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFragment(new MyProfileFragment());
                DrawerLayout dl = (DrawerLayout) findViewById(R.id.drawer_layout);
                dl.closeDrawer(Gravity.START);
            }
        });

        // This relies on addTabs() having run first and on the Live tab staying at LIVE_TAB.
        // onCreate calls addTabs() before initViews() for this reason.
        liveBadge = new BadgeView(this, mTabHost.getTabWidget().getChildTabViewAt(LIVE_TAB).findViewById(R.id.rootView));
        liveBadge.setBadgePosition(4);
        liveBadge.setBackgroundResource(R.drawable.bg_badge);
        liveBadge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        liveBadge.setGravity(Gravity.CENTER);
        // Both margins are converted from 20 dp, so the spacing is the same at every screen
        // density.
        liveBadge.setBadgeMargin((int) AppManager.getInstance().pxFromDp(20), (int) AppManager.getInstance().pxFromDp(20));
        txtNoInetConnection = (TextView) findViewById(R.id.txtNoInetConnection);

    }

    /**
     * Sign out works in any state; while offline, every other item only closes the drawer.
     * Otherwise, future and history open a FutureHistoryFragment set up with a title and type,
     * invoices opens the Invoices fragment, and my_profile opens MyProfileFragment. Each goes
     * through openFragment, which resets the drawer back stack. Returning true marks the item as
     * handled.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        if (id == R.id.signOut) {
            signOut();
        } else if (AppManager.getInstance().isOffline) {
            DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
            drawer.closeDrawer(GravityCompat.START);
            return true;
        } else {
            if (id == R.id.futureBookings) {
                FutureHistoryFragment f = new FutureHistoryFragment();
                f.title = getString(R.string.txt_future);
                f.type = FutureHistoryFragment.FragmentType.FUTURE_ORDER;
                openFragment(f);
            } else if (id == R.id.historyBookings) {
                FutureHistoryFragment f = new FutureHistoryFragment();
                f.title = getString(R.string.txt_history);
                f.type = FutureHistoryFragment.FragmentType.HISTORY_ORDER;
                openFragment(f);
            } else if (id == R.id.invoices) {

                Invoices fragment = new Invoices();
                FutureHistoryFragment f = new FutureHistoryFragment();
                f.title = getString(R.string.invoices);
                f.type = FutureHistoryFragment.FragmentType.INVOICES;
                openFragment(fragment);
            } else if (id == R.id.my_profile) {
                MyProfileFragment fragment = new MyProfileFragment();
                openFragment(fragment);
            }

        }
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);

        return true;
    }

    /**
     * Starts SplashActivity first, then resets AppManager's login state (empty JSON objects, empty
     * userId, isOffline and isFirstLogin set to true) and saves it, so the next login fetches user
     * data again in initUserInfo. finish() then leads to onDestroy, which unregisters the
     * receivers and stops the location service.
     */
    private void signOut() {
        startActivity(new Intent(this, SplashActivity.class));
        AppManager.getInstance().isLoggedIn = false;
        AppManager.getInstance().userInfo = new JSONObject();
        AppManager.getInstance().userData = new JSONObject();
        AppManager.getInstance().isFirstLogin = true;
        AppManager.getInstance().isOffline = true;
        AppManager.getInstance().userId = "";
        AppManager.getInstance().save();
        finish();
    }

    /**
     * Adds a fragment on top of the drawer container without removing the one below, and records
     * it in frag so back removes the newest first. Only a fade-in enter animation is set.
     */
    public void addFragment(Fragment fragment) {
        frag.add(fragment);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction()
                .setCustomAnimations(android.R.anim.fade_in, 0);
        ft.add(R.id.menu_frag_content_container, fragment)
                .commit();
    }

    /**
     * Replaces everything in the drawer container and resets frag to this single fragment. One
     * back press closes it, and the next press falls through to the current tab's stack.
     */
    public void openFragment(Fragment fragment) {
        frag.clear();
        frag.add(fragment);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction()
                .setCustomAnimations(android.R.anim.fade_in, 0);
        ft.replace(R.id.menu_frag_content_container, fragment)
                .commit();
    }

    /**
     * Chooses the container and the stack by the current tab. For example, while on Live (1), the
     * fragment goes into tabLiveContainer and tabLiveFragments. Every case uses add rather than
     * replace, so earlier fragments stay underneath. A current tab outside 0..4 matches no case
     * and adds nothing.
     */
    public void addFragmentInTabs(Fragment fragment) {
        switch (mTabHost.getCurrentTab()) {
            case DASHBOARD_TAB:
                tabDashboardFragments.add(fragment);
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction()
                        .setCustomAnimations(android.R.anim.fade_in, 0);
                ft.add(R.id.tabDashboardContainer, fragment)
                        .commit();
                break;
            case LIVE_TAB:
                tabLiveFragments.add(fragment);
                FragmentManager fm1 = getSupportFragmentManager();
                FragmentTransaction ft1 = fm1.beginTransaction()
                        .setCustomAnimations(android.R.anim.fade_in, 0);
                ft1.add(R.id.tabLiveContainer, fragment)
                        .commit();
                break;
            case OFFLOAD_TAB:
                tabOffloadFragments.add(fragment);
                FragmentManager fm2 = getSupportFragmentManager();
                FragmentTransaction ft2 = fm2.beginTransaction()
                        .setCustomAnimations(android.R.anim.fade_in, 0);
                ft2.add(R.id.tabOffloadContainer, fragment)
                        .commit();
                break;
            case GPU_DRIVER_TAB:
                tabGpuDriversFragments.add(fragment);
                FragmentManager fm3 = getSupportFragmentManager();
                FragmentTransaction ft3 = fm3.beginTransaction()
                        .setCustomAnimations(android.R.anim.fade_in, 0);
                ft3.add(R.id.tabGpuDriversContainer, fragment)
                        .commit();
                break;

            case INVOICE:
                invoicesFragments.add(fragment);
                FragmentManager fm4 = getSupportFragmentManager();
                FragmentTransaction ft4 = fm4.beginTransaction()
                        .setCustomAnimations(android.R.anim.fade_in, 0);
                ft4.add(R.id.invoice_container, fragment)
                        .commit();
                break;
        }
    }

    /**
     * Removes the fragment through its own activity's fragment manager with a fade-out exit. It
     * does not touch any tracking list, so callers pop the list themselves, as onBackPressedFor
     * does.
     */
    public void closeFragment(Fragment fragment) {

        fragment.getActivity().getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(0, android.R.anim.fade_out)
                .remove(fragment)
                .commit();
    }

    /**
     * Pops and closes the most recently added fragment; for example, a stack [A, B] closes B and
     * leaves [A]. When the stack is empty, the task moves to the background instead of finishing,
     * so the activity and its service stay alive.
     */
    private void onBackPressedFor(List<Fragment> f) {
        if (f.size() > 0) {
            Fragment fragment = f.get(f.size() - 1);
            f.remove(f.size() - 1);
            closeFragment(fragment);
        } else
            moveTaskToBack(true);
    }

    /**
     * Precedence: back is ignored while GpuDriverApplication reports this activity as hidden.
     * Next, an open drawer is closed. Then the drawer stack is popped if it is not empty, and
     * otherwise the current tab's stack. super.onBackPressed is never called, so back never
     * finishes the activity.
     */
    @Override
    public void onBackPressed() {
        if (!GpuDriverApplication.isMainActivityVisible())
            return;
        DrawerLayout dl = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (dl.isDrawerOpen(Gravity.START)) {
            dl.closeDrawer(Gravity.START);
            return;
        }

        if (!frag.isEmpty()) {
            onBackPressedFor(frag);
        } else {
            switch (mTabHost.getCurrentTab()) {
                case DASHBOARD_TAB:
                    onBackPressedFor(tabDashboardFragments);
                    break;
                case LIVE_TAB:
                    onBackPressedFor(tabLiveFragments);
                    break;
                case OFFLOAD_TAB:
                    onBackPressedFor(tabOffloadFragments);
                    break;
                case GPU_DRIVER_TAB:
                    onBackPressedFor(tabGpuDriversFragments);
                    break;
                case INVOICE:
                    onBackPressedFor(invoicesFragments);
                    break;
            }

        }
    }

    /**
     * Unregisters all five local receivers registered in onCreate and initGCM, and stops the
     * location service that onCreate started.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mTabHost = null;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(reloadDataReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(userOnlineStateChangedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(networkStateReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(goOfflineReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver);
        stopService(new Intent(this, MyLocationService.class));
    }

    /**
     * While isDocRequired stays set, the documents check runs on every resume. The offline check
     * switches to Dashboard here because userOnlineStateChangedReceiver skips the switch while the
     * activity is hidden.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (AppManager.getInstance().isDocRequired)
            checkDoc();

        if (AppManager.getInstance().isOffline) {
            mTabHost.setCurrentTab(DASHBOARD_TAB);
        }
    }

    /**
     * Handles request code 203 only, reading it as a CropImage result. On success, the cropped
     * image Uri replaces the "image" entry in Preferences; on a crop error, a toast shows the
     * error; a cancel is ignored. super runs first, which lets fragments receive their own
     * results.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("XXX", "onActivityResult: ");
        if (requestCode == 203) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                Uri resultUri = result.getUri();
                preferences.remove("image");
                preferences.save(resultUri.toString(), "image");
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Toast.makeText(this, "Cropping failed: " + result.getError(), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Opens the navigation drawer from the start edge.
     */
    public void openMenu() {
        DrawerLayout dl = (DrawerLayout) findViewById(R.id.drawer_layout);
        dl.openDrawer(Gravity.START);
    }

    /**
     * Only the first grant result is checked. The request lists coarse before fine, so granting
     * coarse location is enough to restart the service. The service is stopped and then started
     * again, so the restarted instance runs with the new permission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    stopService(new Intent(this, MyLocationService.class));
                    startGPSService();
                }
            }
        }
    }

    /**
     * On Android 8+ the service is started in the foreground, which requires it to call
     * startForeground shortly after starting or the system stops it. Older versions use a plain
     * start.
     */
    public void startGPSService() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(new Intent(this, MyLocationService.class));
        }else{
            startService(new Intent(this, MyLocationService.class));
        }
    }
}
