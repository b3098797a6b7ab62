/*
 * Shows a two-column comparison table of driver statistics, headed with the signed-in user's first
 * name. onCreateView inflates the layout, reads the first name from the user info held by
 * AppManager, binds the header and twelve cell views, wires the action bar, then starts setTable.
 * setTable sends the map from InputData to the REST service. When the reply arrives it fills one
 * column from the totals and the other from the best totals, or else shows the server error and
 * logs out on "Access Denied". A progress dialog is shown for the request and dismissed on each
 * outcome.
 */
package com.fenvorio.driver2v.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvorio.driver2v.InputData;
import com.fenvorio.driver2v.R;
import com.fenvorio.driver2v.activities.MainActivity;
import com.fenvorio.driver2v.dialog.MaterialProgressDialog;
import com.fenvorio.driver2v.helpers.AppManager;
import com.fenvorio.driver2v.helpers.JsonParser;
import com.fenvorio.driver2v.helpers.SingletonRest;
import com.fenvorio.driver2v.model.TableData;

import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class OffloadFragment extends Fragment {
    private View view;
    private InputData inputData;
    private MaterialProgressDialog progressDialog;
    private Map<String, String> inputMap;
    /**
     * Cells come in pairs, one per statistic: the fields ending in Driver are filled from
     * getTotalsBest, the others from getTotals.
     */
    private TextView earningsNathan, earningsDriver, bookingsNathan,
            bookingsDriver, customersNathan, customersDriver,
            referralNathan, referralDriver, ratingNathan,
            ratingDriver, myCustomersNathan, myCustomersDriver,
            tableName, name;
    private String firstName;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_offload, container, false);
        inputData = new InputData();
        // Must run before the name and table title are set, since both read firstName; if user info
        // has no first name, the header shows whatever JsonParser returns.
        getName();
        // Created anew with each view; setTable shows it and every callback branch dismisses it,
        // so it must exist before setTable runs.
        progressDialog = MaterialProgressDialog.getProgressDialog(getActivity());
        // name
        name = (TextView) view.findViewById(R.id.name);
        name.setText(firstName + "'s");
        earningsNathan = (TextView) view.findViewById(R.id.earnings_nathan);
        earningsDriver = (TextView) view.findViewById(R.id.earnings_driver);
        bookingsNathan = (TextView) view.findViewById(R.id.bookings_nathan);
        bookingsDriver = (TextView) view.findViewById(R.id.bookings_driver);
        customersNathan = (TextView) view.findViewById(R.id.customers_nathan);
        customersDriver = (TextView) view.findViewById(R.id.customers_driver);
        referralNathan = (TextView) view.findViewById(R.id.referral_nathan);
        referralDriver = (TextView) view.findViewById(R.id.referral_driver);
        ratingNathan = (TextView) view.findViewById(R.id.rating_nathan);
        ratingDriver = (TextView) view.findViewById(R.id.rating_driver);
        myCustomersNathan = (TextView) view.findViewById(R.id.my_customers_nathan);
        myCustomersDriver = (TextView) view.findViewById(R.id.my_customers_driver);
        tableName = (TextView) view.findViewById(R.id.table_name);
        tableName.setText(firstName);

        // A view returned from onCreateView must not already have a parent; inflating with
        // attachToRoot false normally leaves none, and this detaches it if it does.
        if (view.getParent() != null) {
            ((ViewManager) view.getParent()).removeView(view);
        }

        initActionBar();
        setTable();

        return view;
    }

    private void getName() {
        firstName = JsonParser.getString(AppManager.getInstance().userInfo, "first_name");
    }

    private void initActionBar() {
        ((TextView) view.findViewById(R.id.title)).setText(getString(R.string.title_start));
        // The cast requires the hosting activity to be a MainActivity; any other host throws
        // ClassCastException when the button is tapped.
        view.findViewById(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).openMenu();
            }
        });

    }

    private void setTable() {
        // Built fresh from the InputData created in onCreateView, so each view creation sends its
        // own request.
        inputMap = inputData.data();
        progressDialog.show();
        // Asynchronous; the callbacks arrive after onCreateView has returned, so a reply for a
        // screen already left is dropped.
        SingletonRest.getInstance().getTableData(inputMap).enqueue(new Callback<TableData>() {
            @Override
            public void onResponse(Call<TableData> call, Response<TableData> response) {
                Log.d("pepsi_table", "onFailure: " + response.message() + String.valueOf(response.body()));
                // A non-2xx response leaves body() null: the dialog just closes, as on a failure.
                if (!isAdded() || response.body() == null) {
                    progressDialog.dismiss();
                    return;
                }
                if (response.body().getSuccess()) {
                    // Earnings and referral earnings get a "$ " prefix, so an earnings value of
                    // 120 shows as "$ 120"; the other four cells take the value as it comes.
                    earningsNathan.setText("$ " + response.body().getTotals().getEarnings());
                    bookingsNathan.setText(response.body().getTotals().getBookingNo());
                    customersNathan.setText(response.body().getTotals().getRefCustomersNo());
                    referralNathan.setText("$ " + response.body().getTotals().getRefEarnings());
                    ratingNathan.setText(response.body().getTotals().getPollRating());
                    myCustomersNathan.setText(response.body().getTotals().getPrefCustomersNo());

                    earningsDriver.setText("$ " + response.body().getTotalsBest().getEarnings());
                    bookingsDriver.setText(response.body().getTotalsBest().getBookingNo());
                    customersDriver.setText(response.body().getTotalsBest().getRefCustomersNo());
                    referralDriver.setText("$ " + response.body().getTotalsBest().getRefEarnings());
                    ratingDriver.setText(response.body().getTotalsBest().getPollRating());
                    myCustomersDriver.setText(response.body().getTotalsBest().getPrefCustomersNo());
                    progressDialog.dismiss();
                } else {
                    // The error text is shown as the server sent it; only an exact, case-sensitive
                    // match of "Access Denied" signs the user out through AppManager.
                    Toast.makeText(getActivity(), response.body().getError(), Toast.LENGTH_LONG).show();
                    if (response.body().getError().equals("Access Denied")) {
                        AppManager.getInstance().logOut(getActivity());
                    }
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onFailure(Call<TableData> call, Throwable t) {
                // Covers network errors and replies Retrofit cannot convert; the cells keep their
                // layout values and the user sees only the dialog closing.
                Log.d("pepsi_table", "onFailure: " + t.getMessage());
                progressDialog.dismiss();
            }
        });
    }

}
