/*
 * Lists drivers fetched from one of two requests, chosen by `isMyDrivers` and filtered by `term`
 * and `groupId`; only the my-drivers request also passes `isPreferred`. The caller sets these
 * public fields before the view is created, since `initData` reads them from `onCreateView`.
 * Results replace the contents of `GpuDriversAdapter`. Tapping a row opens `DriverDetailsFragment`
 * for that row's id, pushed either on the main stack or inside the tabs.
 */
package com.fenvorio.driver2v.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvorio.driver2v.R;
import com.fenvorio.driver2v.activities.MainActivity;
import com.fenvorio.driver2v.adapters.GpuDriversAdapter;
import com.fenvorio.driver2v.helpers.AppHttpClient;
import com.fenvorio.driver2v.helpers.JsonParser;

import org.json.JSONArray;

public class DriversNetworkFragment extends Fragment implements AdapterView.OnItemClickListener {

    private ListView driversList;
    private GpuDriversAdapter gpuDriversAdapter;
    private TextView code, noDriverTxt;
    public String term = "";
    public String groupId = "";
    public boolean isMyDrivers = false;
    /**
     * Only sent with the my-drivers request; the general driver search ignores it.
     */
    public boolean isPreferred = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_drivers_network, container, false);
        initViews(view);
        initData();
        initActionBar(view);
        return view;
    }

    private void initActionBar(View view) {
        ((TextView)view.findViewById(R.id.title)).setText(R.string.txt_heading_drivers_network);
        ImageButton imageButton = (ImageButton) view.findViewById(R.id.btnLeft);
        imageButton.setImageResource(R.drawable.ic_arrow_left);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });
    }

    private void initData() {
        if (isMyDrivers) {
            AppHttpClient.getInstance().showProgress(getActivity()).getMyGpuDrivers(term, groupId, isPreferred, new AppHttpClient.Callback() {
                @Override
                public void onCompleted(int status, String res) {
                    // The response body is parsed and loaded whatever the status; the no-driver
                    // text is hidden only once at least one row exists, so an empty result leaves
                    // it visible.
                    gpuDriversAdapter.reloadData(JsonParser.createJsonArray(res));
                    if (gpuDriversAdapter.getCount() > 0) {
                        noDriverTxt.setVisibility(View.GONE);
                    }
                }
            });
        } else {
            AppHttpClient.getInstance().showProgress(getActivity()).getGpuDrivers(term, groupId, new AppHttpClient.Callback() {
                @Override
                public void onCompleted(int status, String res) {
                    gpuDriversAdapter.reloadData(JsonParser.createJsonArray(res));
                    if (gpuDriversAdapter.getCount() > 0) {
                        noDriverTxt.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    private void initViews(View view) {
        driversList = (ListView) view.findViewById(R.id.driversList);
        noDriverTxt = (TextView) view.findViewById(R.id.noDriverTxt);

        // Starts empty so that the list can be clicked and measured before the request completes.
        driversList.setAdapter(gpuDriversAdapter = new GpuDriversAdapter(getActivity(), new JSONArray()));
        driversList.setOnItemClickListener(this);
    }


    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        DriverDetailsFragment fragment = new DriverDetailsFragment();
        // The adapter's item id becomes the driver id as a decimal string, for example id 42 gives
        // "42".
        fragment.driverId = String.format("%d", l);
        // My drivers open on the main fragment stack; search results open within the tab
        // container.
        if (isMyDrivers) {
            ((MainActivity)getActivity()).addFragment(fragment);
        } else {
            ((MainActivity) getActivity()).addFragmentInTabs(fragment);
        }
    }

}
