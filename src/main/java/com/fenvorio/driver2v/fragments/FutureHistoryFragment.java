/*
 * A single list screen serves five kinds of entries chosen by `type`: future or history offloads,
 * future or history orders, and invoices. `initList` sets the title for the chosen kind and sends
 * the matching request. A response with status 200 is loaded into a `FutureHistoryAdapter` that is
 * built with the same `type`. `type` must be set before the view is created. Tapping a row passes
 * that row's grouped data to `FutureHistoryDetailFragment`, with history or future flags derived
 * from `type`.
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
import com.fenvorio.driver2v.adapters.FutureHistoryAdapter;
import com.fenvorio.driver2v.helpers.AppHttpClient;
import com.fenvorio.driver2v.helpers.JsonParser;

import org.json.JSONObject;

public class FutureHistoryFragment extends Fragment implements AdapterView.OnItemClickListener {

    private ListView listView;
    private FutureHistoryAdapter adapter;
    /**
     * Kept so that `initActionBar`, which receives only a title resource, can find the toolbar
     * views; it is assigned before `initList` runs.
     */
    private View view;
    public enum FragmentType {
        FUTURE_OFFLOAD,
        HISTORY_OFFLOAD,
        FUTURE_ORDER,
        HISTORY_ORDER,
        INVOICES
    };

    public String title = "";
    public FragmentType type = FutureHistoryFragment.FragmentType.FUTURE_OFFLOAD;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_future_history, container, false);

        initList(view);
        return view;
    }

    private void initActionBar(int title) {
        ((TextView)view.findViewById(R.id.title)).setText(title);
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
        // The adapter receives the same `type` so that it can lay out rows for that kind.
        listView.setAdapter(adapter = new FutureHistoryAdapter(getActivity(), type));

        switch (type) {
            case FUTURE_OFFLOAD:
                initActionBar(R.string.txt_menu_future_offload);
                // Future and history offloads share one request, told apart by the boolean: false
                // here, true for history.
                AppHttpClient.getInstance().showProgress(getActivity()).getFutureHistoryOffload(false, new AppHttpClient.Callback() {
                    @Override
                    public void onCompleted(int status, String res) {
                        if (status == 200) {
                            adapter.reloadData(JsonParser.createJsonArray(res));
                        }
                    }
                });
                break;
            case FUTURE_ORDER:
                initActionBar(R.string.txt_menu_future_book);
                AppHttpClient.getInstance().showProgress(getActivity()).getFutureOrders(new AppHttpClient.Callback() {
                    @Override
                    public void onCompleted(int status, String res) {
                        if (status == 200) {
                            JSONObject object = JsonParser.createObject(res);
                            // Future orders arrive wrapped in an object under "future_trip",
                            // unlike the other kinds, which are parsed as a top-level array.
                            adapter.reloadData(JsonParser.getArray(object, "future_trip"));
                        }
                    }
                });
                break;
            case HISTORY_OFFLOAD:
                initActionBar(R.string.txt_menu_history_offload);
                AppHttpClient.getInstance().showProgress(getActivity()).getFutureHistoryOffload(true, new AppHttpClient.Callback() {
                    @Override
                    public void onCompleted(int status, String res) {
                        if (status == 200) {
                            adapter.reloadData(JsonParser.createJsonArray(res));
                        }
                    }
                });
                break;
            case HISTORY_ORDER:
                initActionBar(R.string.txt_menu_history_book);
                AppHttpClient.getInstance().showProgress(getActivity()).getHistoryOrders(new AppHttpClient.Callback() {
                    @Override
                    public void onCompleted(int status, String res) {
                        if (status == 200) {
                            adapter.reloadData(JsonParser.createJsonArray(res));
                        }
                    }
                });
                break;
            // Invoices only get a title; no request is sent.
            case INVOICES:initActionBar(R.string.invoices);
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        FutureHistoryDetailFragment fragment = new FutureHistoryDetailFragment();
        // Each adapter row holds a list of JSON objects, and the detail screen shows that list.
        // `i` maps straight to `dataList` because this list has no header rows.
        fragment.data = adapter.dataList.get(i);
        // The two history kinds mark the detail screen as from history and the two future kinds
        // mark it as from future; invoices set neither flag.
        if (type == FutureHistoryFragment.FragmentType.HISTORY_OFFLOAD || type == FutureHistoryFragment.FragmentType.HISTORY_ORDER) {
            fragment.isFromHistory = true;
        }
        if (type == FutureHistoryFragment.FragmentType.FUTURE_OFFLOAD || type == FutureHistoryFragment.FragmentType.FUTURE_ORDER) {
            fragment.isFromFuture = true;
        }
        ((MainActivity)getActivity()).addFragment(fragment);
    }
}
