/*
 * Shows a list built from the JSON objects in `data`, which `FutureHistoryFragment` fills with one
 * row's entries before showing this screen. Tapping an entry opens `LiveBookingDetailFragment` for
 * that entry's order id. Both origin flags are passed along so that the next screen knows whether
 * the entry came from history or future lists.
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
import com.fenvorio.driver2v.adapters.FutureHistoryDetailAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class FutureHistoryDetailFragment extends Fragment implements AdapterView.OnItemClickListener {

    private ListView listView;
    private FutureHistoryDetailAdapter adapter;
    /**
     * Replaced by the caller before the view is created; the adapter is built from whatever list
     * is held at that moment.
     */
    public List<JSONObject> data = new ArrayList<>();
    public boolean isFromHistory = false;
    public boolean isFromFuture = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_future_history_detail, container, false);

        initList(view);
        initActionBar(view);
        return view;
    }

    private void initActionBar(View view) {
        ((TextView)view.findViewById(R.id.title)).setText("");
        ImageButton imageButton = (ImageButton) view.findViewById(R.id.btnLeft);
        imageButton.setImageResource(R.drawable.ic_arrow_left);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });
    }

    private void initList(View view) {
        listView = (ListView) view.findViewById(R.id.listView);
        listView.setOnItemClickListener(this);
        listView.setAdapter(adapter = new FutureHistoryDetailAdapter(getActivity(), this.data));
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        LiveBookingDetailFragment fragment = new LiveBookingDetailFragment();
        // The row's item id is used as the order id, formatted as a decimal string.
        fragment.orderId = String.format("%d", l);
        // Both flags are copied as received; at most one is true when opened from
        // `FutureHistoryFragment`.
        fragment.isFromHistory = isFromHistory;
        fragment.isFromFuture = isFromFuture;
        ((MainActivity)getActivity()).addFragment(fragment);
    }
}
