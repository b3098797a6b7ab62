package com.fenvorio.driver2v.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.fenvorio.driver2v.R;
import com.fenvorio.driver2v.helpers.AppHttpClient;
import com.fenvorio.driver2v.helpers.AppManager;
import com.fenvorio.driver2v.helpers.DialogManager;
import com.fenvorio.driver2v.helpers.JsonParser;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * One booking as order_info tells it, with the order actions its state allows. Opened from the
 * Live list (orderId, order and preferredStatus set) or from future and history bookings (orderId
 * and the flags set). A booking from history offers no action.
 */
public class LiveBookingDetailFragment extends Fragment {

    public String orderId;
    /**
     * Stays empty until the list passes its copy or order_info answers; while empty, onCreateView
     * skips showOrder.
     */
    public JSONObject order = new JSONObject();
    public int preferredStatus;
    public boolean isFromHistory = false;
    public boolean isFromFuture = false;

    private View view;
    private TextView customerTxt, placeTxt, dateTxt, priceTxt, txtState;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_live_booking_detail, container, false);
        initActionBar();
        customerTxt = (TextView) view.findViewById(R.id.customerTxt);
        placeTxt = (TextView) view.findViewById(R.id.placeTxt);
        dateTxt = (TextView) view.findViewById(R.id.dateTxt);
        priceTxt = (TextView) view.findViewById(R.id.priceTxt);
        txtState = (TextView) view.findViewById(R.id.txtState);
        // All action buttons share one listener that switches on the view id; showOrder decides
        // which buttons are visible.
        for (int id : new int[]{R.id.confirmBtn, R.id.reconfirmBtn, R.id.onSiteBtn, R.id.beginBtn, R.id.closeBtn, R.id.signboardBtn, R.id.cancelBtn, R.id.refuseBtn}) {
            view.findViewById(id).setOnClickListener(actionClicked);
        }

        // The list's copy shows at once; order_info then replaces it.
        if (order.length() > 0) {
            showOrder();
        }
        loadOrder();
        return view;
    }

    private void initActionBar() {
        ((TextView) view.findViewById(R.id.title)).setText(getString(R.string.title_booking));
        ImageButton btnLeft = (ImageButton) view.findViewById(R.id.btnLeft);
        btnLeft.setImageResource(R.drawable.ic_arrow_left);
        btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
    }

    private void loadOrder() {
        AppHttpClient.getInstance().showProgress(getActivity()).getLiveOrderDetails(orderId, new AppHttpClient.Callback() {
            @Override
            public void onCompleted(int statusCode, String result) {
                // An order that is no longer the driver's (taken by another) is not found: back to
                // the list.
                if (!result.startsWith("{")) {
                    getActivity().onBackPressed();
                    return;
                }
                // The server's preferred_status replaces the value the list passed in, so the
                // customer's visibility follows the reply.
                order = JsonParser.createObject(result);
                preferredStatus = JsonParser.getInt(order, "preferred_status");
                showOrder();
            }
        });
    }

    private void showOrder() {
        customerTxt.setText(JsonParser.getString(order, "customer"));
        // As in the Live list, the customer is named only on a preferred order.
        customerTxt.setVisibility(preferredStatus == 1 ? View.VISIBLE : View.GONE);
        placeTxt.setText(getString(R.string.txt_from_to, JsonParser.getString(order, "city_title"), JsonParser.getString(order, "city_title_dest")));
        dateTxt.setText(getStartDateTime());
        priceTxt.setText(getString(R.string.txt_price, JsonParser.getString(order, "pay")));

        // The state is named and coloured as in the Live list (unknown states read "Open"); a
        // confirmed order also tells when it waits for reconfirming or the driver is on site.
        int state = JsonParser.getInt(order, "order_state");
        // These flags count as set only when the value is 1; any other value counts as unset.
        boolean reconfirm = JsonParser.getInt(order, "reconfirm_status") == 1;
        boolean onSite = JsonParser.getInt(order, "on_site") == 1;
        String[] states = getResources().getStringArray(R.array.order_states);
        // order_state counts from 1, so state n reads states[n - 1], e.g. 3 reads states[2]; 0, a
        // negative state or one past the array reads states[0].
        String label = states[state >= 1 && state <= states.length ? state - 1 : 0];
        // When both flags are set on a confirmed order, reconfirm wins over on site.
        if (state == 7 && (reconfirm || onSite)) {
            label = getString(reconfirm ? R.string.btn_reconfirm : R.string.btn_on_site);
        }
        txtState.setText(label);
        // States 3 to 7 get the red background; 1, 2, 8 and any others get green.
        txtState.setBackgroundResource(state >= 3 && state <= 7 ? R.drawable.red_bg : R.drawable.green_bg);

        // Open or accepted: confirm or refuse. Confirmed: reconfirm first when asked, then on site
        // and begin. Begun: close. Accepted or confirmed: cancel. Held: signboard. Nothing once
        // closed or canceled, nor from history.
        boolean open = !isFromHistory;
        show(R.id.confirmBtn, open && (state == 1 || state == 2));
        show(R.id.refuseBtn, open && (state == 1 || state == 2));
        show(R.id.reconfirmBtn, open && state == 7 && reconfirm);
        show(R.id.onSiteBtn, open && state == 7 && !reconfirm && !onSite);
        // Begin stays offered once the driver is on site; only the on-site button is hidden.
        show(R.id.beginBtn, open && state == 7 && !reconfirm);
        show(R.id.closeBtn, open && state == 8);
        show(R.id.cancelBtn, open && (state == 2 || state == 7));
        show(R.id.signboardBtn, open && (state == 2 || state == 7 || state == 8));
    }

    private void show(int id, boolean visible) {
        view.findViewById(id).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * ordertime is in seconds, shown in the device's time zone, e.g. "Mon 05 Jan 2015 14:30".
     */
    private String getStartDateTime() {
        // ordertime is in seconds and Date takes milliseconds, hence the factor of 1000.
        Date date = new Date(JsonParser.getLong(order, "ordertime") * 1000);
        // Locale.ENGLISH keeps day and month names in English whatever the device language is.
        return new SimpleDateFormat("EEE dd MMM yyyy HH:mm", Locale.ENGLISH).format(date);
    }

    private View.OnClickListener actionClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.confirmBtn:
                    AppHttpClient.getInstance().showProgress(getActivity()).sendConfirmRequest(orderId, actionDone);
                    break;
                case R.id.onSiteBtn:
                    AppHttpClient.getInstance().showProgress(getActivity()).sendOnSiteRequest(orderId, actionDone);
                    break;
                case R.id.beginBtn:
                    AppHttpClient.getInstance().showProgress(getActivity()).sendBeginRequest(orderId, actionDone);
                    break;
                case R.id.closeBtn:
                    AppHttpClient.getInstance().showProgress(getActivity()).sendCloseRequest(orderId, actionDone);
                    break;
                case R.id.cancelBtn:
                // Cancel and refuse both ask for a reason first; the flag decides which request is
                // sent.
                case R.id.refuseBtn:
                    askReason(v.getId() == R.id.cancelBtn);
                    break;
                case R.id.reconfirmBtn:
                    // The reconfirm request is sent only from onDialogSubmitted; the dialog shows
                    // the start time.
                    DialogManager.getInstance().showAlertWithCheckBox(getActivity(), getStartDateTime(), new DialogManager.DialogResult() {
                        @Override
                        public void onDialogSubmitted() {
                            AppHttpClient.getInstance().showProgress(getActivity()).sendReconfirmRequest(orderId, actionDone);
                        }
                    });
                    break;
                case R.id.signboardBtn:
                    // A signboard changes nothing on the order, so it neither reloads the detail
                    // nor reloads the list.
                    AppHttpClient.getInstance().showProgress(getActivity()).sendSignboardRequest(orderId, new AppHttpClient.Callback() {
                        @Override
                        public void onCompleted(int statusCode, String result) {
                            // When the reply has no "signboard" field, the whole reply is shown
                            // instead.
                            JSONObject root = JsonParser.createObject(result);
                            AppManager.getInstance().showAlert(getActivity(), root.has("signboard") ? JsonParser.getString(root, "signboard") : result);
                        }
                    });
                    break;
            }
        }
    };

    private void askReason(final boolean cancel) {
        final EditText reasonTxt = new EditText(getActivity());
        reasonTxt.setHint(R.string.txt_reason);
        new AlertDialog.Builder(getActivity())
                .setTitle(cancel ? R.string.btn_cancel : R.string.btn_refuse)
                .setView(reasonTxt)
                .setPositiveButton(R.string.btn_send, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The reason is sent as typed, even when it is empty.
                        String reason = reasonTxt.getText().toString();
                        if (cancel) {
                            AppHttpClient.getInstance().showProgress(getActivity()).sendCancelRequest(orderId, reason, actionDone);
                        } else {
                            // Refuse answers through refuseDone, which leaves this screen when the
                            // refusal succeeds.
                            AppHttpClient.getInstance().showProgress(getActivity()).sendRefuseRequest(orderId, reason, refuseDone);
                        }
                    }
                })
                .show();
    }

    /**
     * A refused order is no longer offered to the driver: back to the list.
     */
    private AppHttpClient.Callback refuseDone = new AppHttpClient.Callback() {
        @Override
        public void onCompleted(int statusCode, String result) {
            // Any reply that contains "OK" counts as success.
            if (result.contains("OK")) {
                AppManager.getInstance().reloadLiveData();
                getActivity().onBackPressed();
            } else {
                // A refused refusal is treated like any other failed action: an alert is shown and
                // the order is read again.
                actionDone.onCompleted(statusCode, result);
            }
        }
    };

    /**
     * The server answers "OK" when it takes the action; any other answer leaves the order as it
     * was and is shown. Either way the detail and the Live list are read again.
     */
    private AppHttpClient.Callback actionDone = new AppHttpClient.Callback() {
        @Override
        public void onCompleted(int statusCode, String result) {
            if (!result.contains("OK")) {
                AppManager.getInstance().showAlert(getActivity(), getString(R.string.txt_action_refused, result));
            }
            // Reading the order again redraws the state and buttons; if the order is gone,
            // loadOrder goes back to the list.
            loadOrder();
            AppManager.getInstance().reloadLiveData();
        }
    };
}
