/*
 * Shows the driver's online state and current position on a map, with a button that toggles
 * between online and offline. The view is inflated once in onCreate and reused by onCreateView.
 * State lives in the AppManager singleton and is re-read whenever a local broadcast reports an
 * online-state or location change. Going online hands off to GoOnlineFragment and going offline
 * calls the server through AppHttpClient; both paths end by refreshing the button. Map drawing
 * waits for onMapReady and then retries once a second until a location is known.
 */
package com.fenvorio.driver2v.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.fenvorio.driver2v.MyLocationService;
import com.fenvorio.driver2v.R;
import com.fenvorio.driver2v.activities.MainActivity;
import com.fenvorio.driver2v.helpers.AppHttpClient;
import com.fenvorio.driver2v.helpers.AppManager;

public class DashboardFragment extends Fragment implements OnMapReadyCallback {

    private View view;
    private TextView goOnlineOfflineBtn;
    private TextView onlineTxt;
    private GoogleMap mMap;
    private ImageButton refreshLocationBtn;
    /**
     * Carries the delayed map-update runnable; it is cleared in onDestroy so that no update runs
     * after the fragment is gone.
     */
    private final Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflated with no parent and kept across view recreation, so the same widgets and
        // listeners survive. initViews must run before initListeners, which uses the fields it
        // sets.
        view = getActivity().getLayoutInflater().inflate(R.layout.fragment_dashboard, null);
        initViews();
        initListeners();

        // Registered here and unregistered in onDestroy, so both receivers stay active for the
        // fragment's whole life, even while its view is not shown.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(userOnlineStateReceiver, new IntentFilter(AppManager.userOnlineStateChanged));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(locationChangedReceiver, new IntentFilter(MyLocationService.locationChanged));
        // The map fragment is looked up by id in the activity's fragment manager. getMapAsync
        // calls onMapReady later, which sets mMap and starts the first location draw.
        SupportMapFragment mapFragment = (SupportMapFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.mapDashboard);
        mapFragment.getMapAsync(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A view still attached to the container from an earlier onCreateView must be removed
        // first, because a View that has a parent cannot be added to another one.
        if (view.getParent() != null) {
            ((ViewManager) view.getParent()).removeView(view);
        }

        initActionBar();

        setUpGoOnlineOfflineBtn();

        return view;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        // Until this runs mMap is null, and updateLocation calls from taps or broadcasts return
        // without doing anything.
        updateLocation();
    }

    private void initActionBar() {
        ((TextView) view.findViewById(R.id.title)).setText(getString(R.string.title_dashboard));
        View menuButton = view.findViewById(R.id.btnLeft);

        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).openMenu();
            }
        });
    }

    private void initListeners() {
        goOnlineOfflineBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While documents are required the toggle does nothing at all.
                if (AppManager.getInstance().isDocRequired)
                    return;

                if (AppManager.getInstance().isOffline) {
                    GoOnlineFragment goOnlineFragment = new GoOnlineFragment();
                    // When GoOnlineFragment reports back, the button is refreshed from
                    // AppManager.isOffline whether or not the request succeeded.
                    goOnlineFragment.setOnGoOnlineListener(new GoOnlineFragment.GoOnlineListener() {
                        @Override
                        public void onResponse(boolean success) {
                            setUpGoOnlineOfflineBtn();
                        }
                    });
                    ((MainActivity) getActivity()).addFragment(goOnlineFragment);
                } else {
                    AppHttpClient.getInstance().showProgress(getActivity()).goOffline(AppManager.getInstance().userId, new AppHttpClient.Callback() {
                        @Override
                        public void onCompleted(int httpCode, String body) {
                            // The completion handler marks the user offline and persists it
                            // without reading httpCode or body.
                            AppManager.getInstance().isOffline = true;
                            AppManager.getInstance().save();
                            setUpGoOnlineOfflineBtn();
                        }
                    });
                }

            }
        });

        refreshLocationBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateLocation();
            }
        });
    }

    private void setUpGoOnlineOfflineBtn() {

        // The label offers the opposite of the current state and is underlined end to end. The
        // status line shows either the offline string or AppManager.onlineText.
        SpannableString spanString = new SpannableString(getString(AppManager.getInstance().isOffline ? R.string.txt_go_online : R.string.txt_go_offline));
        spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), 0);
        goOnlineOfflineBtn.setText(spanString);
        onlineTxt.setText(AppManager.getInstance().isOffline ? getString(R.string.txt_you_are_offline) : AppManager.getInstance().onlineText);
    }

    private void initViews() {
        goOnlineOfflineBtn = (TextView) view.findViewById(R.id.goOnlineOfflineBtn);
        onlineTxt = (TextView) view.findViewById(R.id.onlineTxt);
        refreshLocationBtn = (ImageButton) view.findViewById(R.id.refreshLocationBtn);
    }

    private BroadcastReceiver userOnlineStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs whenever AppManager.userOnlineStateChanged is broadcast, keeping the button in
            // step with changes made elsewhere.
            setUpGoOnlineOfflineBtn();
        }
    };

    private BroadcastReceiver locationChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateLocation();
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(userOnlineStateReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(locationChangedReceiver);
        // Drops any pending map update or retry so that the runnable cannot touch the map after
        // destroy.
        handler.removeCallbacksAndMessages(null);
    }


    private void updateLocation() {

        // Before onMapReady there is nothing to draw on, so the request is dropped, not queued.
        if (mMap == null)
            return;

        // retries every second until a location is known; a new call replaces a pending retry
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (AppManager.getInstance().myLocation != null) {
                    // Clearing first keeps exactly one car pin on the map; the camera then
                    // animates to it at zoom level 15.
                    mMap.clear();
                    LatLng loc = new LatLng(AppManager.getInstance().myLocation.getLatitude(), AppManager.getInstance().myLocation.getLongitude());
                    mMap.addMarker(new MarkerOptions().position(loc).icon(BitmapDescriptorFactory.fromResource(R.drawable.car_pin)));
                    mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(loc, 15f));
                } else {
                    // Schedules another attempt a second later through the same path, which first
                    // removes any pending one.
                    updateLocation();
                }

            }
        }, 1000);

    }
}
