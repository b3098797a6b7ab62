/*
 * A live screen with a map that centres on the device location and a list of live bookings from
 * LiveAdapter. The view is built once in onCreate and reused by onCreateView, which also registers
 * a local broadcast receiver that onDestroyView unregisters. Each reloadLiveData broadcast redraws
 * the list and the priority count. Once the map is ready, updateLocation polls every second until
 * AppManager has a location, then moves the camera; onDestroy drops pending polls. Tapping a row
 * opens a detail fragment in the tabs.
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.fenvorio.driver2v.R;
import com.fenvorio.driver2v.activities.MainActivity;
import com.fenvorio.driver2v.adapters.LiveAdapter;
import com.fenvorio.driver2v.helpers.AppManager;

public class LiveFragment extends Fragment implements OnMapReadyCallback, LiveAdapter.OnTapListener {

    private RecyclerView liveRecyclerView;
    private LiveAdapter liveAdapter;
    private GoogleMap mMap;
    /**
     * Runs the location poll; emptied in onDestroy so no poll runs after the fragment is
     * destroyed.
     */
    private final Handler handler = new Handler();

    private TextView myPriorityCount;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        view = getActivity().getLayoutInflater().inflate(
                R.layout.fragment_live, null);
        //init views
        myPriorityCount = (TextView) view.findViewById(R.id.myPriorityCount);
        // Shows 0 until the first reload broadcast brings AppManager.myPriorityCount.
        myPriorityCount.setText(String.format(getString(R.string.txt_my_priority_bookings), 0));

        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        SupportMapFragment mapFragment = (SupportMapFragment) getActivity().getSupportFragmentManager()
                .findFragmentById(R.id.mapLive);
        // The map fragment is looked up in the activity's fragment manager, so R.id.mapLive must
        // already be there when onCreate runs; onMapReady is called later with the map.
        mapFragment.getMapAsync(this);

        liveRecyclerView = (RecyclerView) view.findViewById(R.id.liveRecyclerView);
        liveRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        liveRecyclerView.setAdapter(liveAdapter = new LiveAdapter(getActivity()));
        liveAdapter.setOnTapListener(this);

    }

    private View view;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (view.getParent() != null) {
            ((ViewManager) view.getParent()).removeView(view);
        }
        initActionBar();

        // Registered on every view creation and unregistered in onDestroyView, so registrations
        // and removals stay paired.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(reloadDataReceiver, new IntentFilter(AppManager.reloadLiveData));

        return view;
    }



    private void initActionBar() {
        ((TextView) view.findViewById(R.id.title)).setText(getString(R.string.title_live));
        view.findViewById(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)getActivity()).openMenu();
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(reloadDataReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A null token removes every pending callback and message of this handler.
        handler.removeCallbacksAndMessages(null);
    }


    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        this.updateLocation();
    }

    private void updateLocation() {
        // Re-posts itself every 1000 ms while no location is known; once one is found it centres
        // at zoom 11 and stops, so later location changes do not move the camera.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (AppManager.getInstance().myLocation != null) {
                    mMap.clear();
                    LatLng myLocation = new LatLng(AppManager.getInstance().myLocation.getLatitude(), AppManager.getInstance().myLocation.getLongitude());
                    mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(myLocation, 11));
                } else {
                    updateLocation();
                }

            }
        }, 1000);
    }


    @Override
    public void onTapView(String orderId, int position, int preferredStatus) {
        LiveBookingDetailFragment liveBookingDetailFragment = new LiveBookingDetailFragment();
        liveBookingDetailFragment.orderId = orderId;
        // The booking is taken from the adapter at the tapped position and set on the detail
        // fragment before it is added.
        liveBookingDetailFragment.order = liveAdapter.getItem(position);
        liveBookingDetailFragment.preferredStatus = preferredStatus;
        ((MainActivity) getActivity()).addFragmentInTabs(liveBookingDetailFragment);
    }

    private BroadcastReceiver reloadDataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast carries no data; the list is redrawn from the adapter and the count is
            // read from AppManager.
            liveAdapter.notifyDataSetChanged();
            myPriorityCount.setText(String.format(getString(R.string.txt_my_priority_bookings), AppManager.getInstance().myPriorityCount));
        }
    };
}
