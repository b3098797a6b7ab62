/*
 * Inflates its view once in onCreate, starts loading groups, and returns that same view from every
 * onCreateView after detaching it from any old parent. The radio group picks one of three sources:
 * all groups, or the driver's own groups narrowed to preferred or to the rest, and each change
 * reloads the list. Tapping a group builds a DriversNetworkFragment with the search text, the row
 * id as group id and both flags. MainActivity then adds that fragment in the tabs.
 */
package com.fenvorio.driver2v.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.fenvorio.driver2v.R;
import com.fenvorio.driver2v.activities.MainActivity;
import com.fenvorio.driver2v.adapters.GpuGroupsAdapter;
import com.fenvorio.driver2v.helpers.AppHttpClient;
import com.fenvorio.driver2v.helpers.JsonParser;

import org.json.JSONArray;

/**
 * The drivers network tab: the network's groups, or those holding the driver's own preferred or
 * excluded drivers. A group opens its drivers, narrowed by the search term, in
 * tabGpuDriversContainer.
 */
public class GpuDriversFragment extends Fragment implements AdapterView.OnItemClickListener, RadioGroup.OnCheckedChangeListener {

    private View view;
    private GpuGroupsAdapter gpuGroupsAdapter;
    private EditText searchTxt;
    /**
     * Both false means all groups. isPreferred matters only when isMyDrivers is true.
     */
    private boolean isMyDrivers = false;
    private boolean isPreferred = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflated once and reused, so the screens opened in this tab's container stay while
        // another tab is shown.
        view = getActivity().getLayoutInflater().inflate(R.layout.fragment_gpu_drivers, null);
        searchTxt = (EditText) view.findViewById(R.id.searchTxt);
        ListView groupsList = (ListView) view.findViewById(R.id.groupsList);
        // Starts empty; the reply to loadGroups fills it later.
        groupsList.setAdapter(gpuGroupsAdapter = new GpuGroupsAdapter(getActivity(), new JSONArray()));
        groupsList.setOnItemClickListener(this);
        ((RadioGroup) view.findViewById(R.id.groupsType)).setOnCheckedChangeListener(this);
        ((TextView) view.findViewById(R.id.title)).setText(R.string.title_refer);
        view.findViewById(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).openMenu();
            }
        });
        loadGroups();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view may have only one parent. The kept view is removed from its previous container
        // before it is returned again, or attaching it would throw.
        if (view.getParent() != null) {
            ((ViewManager) view.getParent()).removeView(view);
        }
        return view;
    }

    private void loadGroups() {
        AppHttpClient.Callback callback = new AppHttpClient.Callback() {
            @Override
            public void onCompleted(int status, String res) {
                // Any other status leaves the list as it was.
                if (status == 200) {
                    gpuGroupsAdapter.reloadData(JsonParser.createJsonArray(res));
                }
            }
        };
        // Every reload shows progress on the activity before the request starts.
        if (isMyDrivers) {
            AppHttpClient.getInstance().showProgress(getActivity()).getMyGpuDriverGroups(isPreferred, callback);
        } else {
            AppHttpClient.getInstance().showProgress(getActivity()).getGpuDriverGroups(callback);
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Examples: preferredBtn gives true and true; allGroupsBtn gives false and false; any
        // other button gives true and false.
        isMyDrivers = checkedId != R.id.allGroupsBtn;
        isPreferred = checkedId == R.id.preferredBtn;
        loadGroups();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        DriversNetworkFragment fragment = new DriversNetworkFragment();
        // The term is read at tap time, so text typed afterwards does not reach the opened screen.
        fragment.term = searchTxt.getText().toString();
        // The adapter's row id is written as a decimal string, e.g. 42 becomes "42".
        fragment.groupId = String.format("%d", l);
        fragment.isMyDrivers = isMyDrivers;
        fragment.isPreferred = isPreferred;
        ((MainActivity) getActivity()).addFragmentInTabs(fragment);
    }
}
