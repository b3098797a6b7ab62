/*
 * Feeds a RecyclerView one flat list built from three order lists held by the AppManager
 * singleton: available, offload and current, each preceded by a header row. getItemViewType maps
 * an adapter position to a header or row type using the current list sizes. onBindViewHolder and
 * getItem subtract the same header offsets to find the index inside the matching list. Rows are
 * filled from each order's JSON fields, and taps go out through OnTapListener with the order id,
 * adapter position and preferred status. Sizes are read on every call, so a list that changes
 * without a notify call shifts every later position.
 */
package com.fenvorio.driver2v.adapters;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvorio.driver2v.R;
import com.fenvorio.driver2v.helpers.AppManager;
import com.fenvorio.driver2v.helpers.JsonParser;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public class LiveAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The view types, one per header and one per section's rows.
     */
    private final int TYPE_AVAILABLE_HEADER = 0;
    private final int TYPE_OFFLOAD_HEADER = 1;
    private final int TYPE_CURRENT_HEADER = 2;
    /**
     * Row types follow the three header types; only their being distinct matters, since every
     * mapping goes through these constants.
     */
    private final int TYPE_AVAILABLE = 3;
    private final int TYPE_OFFLOAD = 4;
    private final int TYPE_CURRENT = 5;

    /**
     * Used to build header TextViews and to look up header strings; row views are inflated from
     * the parent's context instead.
     */
    private Context ctx;
    /**
     * Null until setOnTapListener is called; onItemClick drops taps that arrive before then.
     */
    private OnTapListener onTapListener;

    public LiveAdapter(Context context) {
        this.ctx = context;
    }

    public void setOnTapListener(OnTapListener onTapListener) {
        this.onTapListener = onTapListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Header rows are plain TextViews built in code and styled by VHHeader; every other type
        // inflates item_live.
        if (viewType == TYPE_AVAILABLE_HEADER || viewType == TYPE_OFFLOAD_HEADER || viewType == TYPE_CURRENT_HEADER) {
            TextView view = new TextView(ctx);
            return new VHHeader(view);
        } else {
            // Inflating against parent with attach set to false gives the row the parent's layout
            // params while leaving attachment to RecyclerView.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_live, parent, false);
            return new VHBooking(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (getItemViewType(position)) {
            case TYPE_AVAILABLE_HEADER:
                initHeader((VHHeader) holder, ctx.getString(R.string.header_available));
                break;
            case TYPE_OFFLOAD_HEADER:
                initHeader((VHHeader) holder, ctx.getString(R.string.header_offload));
                break;
            case TYPE_CURRENT_HEADER:
                initHeader((VHHeader) holder, ctx.getString(R.string.header_current));
                break;
            case TYPE_AVAILABLE:
                // Position 0 is the available header, so available row p maps to list index p - 1.
                initOrders((VHBooking) holder, AppManager.getInstance().availableList, position - 1);
                break;
            case TYPE_OFFLOAD:
                // Skips the two headers before this section and all available rows; with 2
                // available orders, position 4 gives 4 - 2 - 2 = index 0.
                int offloadIndex = position - 2 - AppManager.getInstance().availableList.size();
                initOrders((VHBooking) holder, AppManager.getInstance().offloadList, offloadIndex);
                break;
            case TYPE_CURRENT:
                // Skips three headers plus the available and offload rows; with 2 available and 1
                // offload order, position 6 gives 6 - 3 - 2 - 1 = index 0.
                int currentIndex = position - 3 - AppManager.getInstance().availableList.size() - AppManager.getInstance().offloadList.size();
                initOrders((VHBooking) holder, AppManager.getInstance().currentList, currentIndex);
                break;
            default:
                break;
        }
    }

    @Override
    public int getItemCount() {
        // The three header rows always show, even when a list is empty; with 2, 1 and 2 orders the
        // count is 8.
        return AppManager.getInstance().availableList.size() + AppManager.getInstance().offloadList.size() + AppManager.getInstance().currentList.size() + 3;
    }

    public JSONObject getItem(int position) {
        // Header positions, including the offload and current headers through default, return an
        // empty JSONObject instead of an order.
        switch (getItemViewType(position)) {
            case TYPE_AVAILABLE_HEADER:
            default:
                return new JSONObject();
            case TYPE_AVAILABLE:
                return AppManager.getInstance().availableList.get(position - 1);
            case TYPE_OFFLOAD:
                int offloadIndex = position - 2 - AppManager.getInstance().availableList.size();
                return AppManager.getInstance().offloadList.get(offloadIndex);
            case TYPE_CURRENT:
                int currentIndex = position - 3 - AppManager.getInstance().availableList.size() - AppManager.getInstance().offloadList.size();
                return AppManager.getInstance().currentList.get(currentIndex);

        }
    }

    @Override
    public int getItemViewType(int position) {

        // With A available and O offload orders, the layout is: 0 is the available header, 1..A
        // its rows, A+1 the offload header, A+2..A+O+1 its rows, A+O+2 the current header, and
        // every later position a current row. Each test below relies on the earlier ones having
        // failed.
        if (position == 0) {
            return TYPE_AVAILABLE_HEADER;
        }

        // With A = 0 this never holds for position 1, which therefore becomes the offload header.
        if (position <= 0 + AppManager.getInstance().availableList.size()) {
            return TYPE_AVAILABLE;
        }

        if (position <= 1 + AppManager.getInstance().availableList.size()) {
            return TYPE_OFFLOAD_HEADER;
        }

        if (position <= 1 + AppManager.getInstance().availableList.size() + AppManager.getInstance().offloadList.size()) {
            return TYPE_OFFLOAD;
        }

        // The only position still passing here is A+O+2; anything beyond it belongs to the current
        // list.
        if (position <= 2 + AppManager.getInstance().availableList.size() + AppManager.getInstance().offloadList.size()) {
            return TYPE_CURRENT_HEADER;
        } else {
            return TYPE_CURRENT;
        }

    }

    class VHHeader extends RecyclerView.ViewHolder {
        TextView headerTxt;

        public VHHeader(View view) {
            super(view);

            // Full-width, content-height header with a 10 dp top margin, converted to pixels
            // through AppManager.pxFromDp.
            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            rlp.setMargins(0, (int) AppManager.getInstance().pxFromDp(10), 0, 0);

            headerTxt = (TextView) view;
            headerTxt.setLayoutParams(rlp);
            headerTxt.setBackgroundResource(R.drawable.black_alfa);
            headerTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            headerTxt.setTextColor(Color.WHITE);
            int px = (int) AppManager.getInstance().pxFromDp(15);
            headerTxt.setPadding(px, px, px, px);


        }
    }

    class VHBooking extends RecyclerView.ViewHolder {

        /**
         * itemRoot receives the click listener; the text views are refilled from the order JSON on
         * every bind.
         */
        private View itemRoot;
        private TextView customerTxt;
        private TextView placeTxt;
        private TextView priceTxt;
        private TextView dateTxt;
        private TextView timeTxt;
        private TextView txtState, txtRef, txtPref;


        public VHBooking(View v) {
            super(v);

            itemRoot = v.findViewById(R.id.itemRoot);
            customerTxt = (TextView) v.findViewById(R.id.customerTxt);
            placeTxt = (TextView) v.findViewById(R.id.placeTxt);
            priceTxt = (TextView) v.findViewById(R.id.priceTxt);
            dateTxt = (TextView) v.findViewById(R.id.dateTxt);
            timeTxt = (TextView) v.findViewById(R.id.timeTxt);
            txtState = (TextView) v.findViewById(R.id.txtState);
            txtRef = (TextView) v.findViewById(R.id.txtRefState);
            txtPref = (TextView) v.findViewById(R.id.txtPrefState);
        }
    }

    private void initHeader(VHHeader holder, String title) {
        holder.headerTxt.setText(title);
    }

    /**
     * Here position is the index within orderList, not the adapter position; the tap listener
     * gets the adapter position, which getItem takes.
     */
    private void initOrders(final VHBooking holder, List<JSONObject> orderList, final int position) {

        final JSONObject item = orderList.get(position);

        // Price and route are shown as the raw pay, city_title and city_title_dest strings, so pay
        // "25" appears as $25.
        holder.priceTxt.setText(String.format("$%s", JsonParser.getString(item, "pay")));
        holder.placeTxt.setText(String.format("%s to %s", JsonParser.getString(item, "city_title"), JsonParser.getString(item, "city_title_dest")));

        long time = JsonParser.getLong(item, "ordertime");
        // ordertime holds seconds since the epoch and is scaled to the milliseconds Date expects;
        // 1500 becomes 1500000 ms.
        Date date = new Date(time * 1000);

        // The name set here is visible only when preferred_status is 1, as decided further down.
        holder.customerTxt.setText(JsonParser.getString(item, "customer") != null ? JsonParser.getString(item, "customer") : "");

        // Both formats use English names and the device's current time zone: the date reads as
        // weekday, day, abbreviated month and year, and the time as 24-hour hours and minutes.
        // Both formatters are created anew on each bind.
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE dd MMM yyyy", Locale.ENGLISH);
        dateFormat.setTimeZone(TimeZone.getDefault());

        String dateS = dateFormat.format(date);

        holder.dateTxt.setText(dateS);

        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
        timeFormat.setTimeZone(TimeZone.getDefault());
        String timeS = timeFormat.format(date);

        holder.timeTxt.setText(timeS);

        // The item and preferred status are captured at bind time, so a recycled view is
        // rebound with the values of its new row.
        holder.itemRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getAdapterPosition is read at tap time, not bind time, so the listener gets the
                // row's current position; the id and preferred_status come from the captured item.
                onItemClick(JsonParser.getString(item, "id"), holder.getAdapterPosition(), JsonParser.getInt(item, "preferred_status"));
            }
        });

        // Codes without a case keep the Open label and the green background. Codes 3 through 7
        // switch to red, while 1, 2, 8 and 9 stay green.
        int res = R.drawable.green_bg;
        int state = JsonParser.getInt(item, "order_state");
        String st = "Open";
        switch(state){
            case 1:
                st = "Open";
                break;
            case 2:
                st = "Accept";
                break;
            case 3:
                st = "Canceled by Driver";
                res = R.drawable.red_bg;
                break;
            case 4:
                st = "Canceled by Customer";
                res = R.drawable.red_bg;
                break;
            case 5:
                st = "Canceled by Server";
                res = R.drawable.red_bg;
                break;
            case 6:
                st = "Close";
                res = R.drawable.red_bg;
                break;
            case 7:
                st = "Confirm";
                res = R.drawable.red_bg;
                break;
            case 8:
                st = "Begin";
                break;
            case 9:
                st = "Suspended";
                break;
        }

        int ref = JsonParser.getInt(item, "referral_status");
        // Both branches set visibility, so a recycled holder never keeps the referral tag of its
        // previous order.
        if(ref == 1){
            holder.txtRef.setVisibility(View.VISIBLE);
        }else{
            holder.txtRef.setVisibility(View.GONE);
        }

        int pref = JsonParser.getInt(item, "preferred_status");
        // A preferred_status of 1 shows both the preferred tag and the customer name; any other
        // value hides both.
        if(pref == 1){
            holder.txtPref.setVisibility(View.VISIBLE);
            holder.customerTxt.setVisibility(View.VISIBLE);
        }else{
            holder.txtPref.setVisibility(View.GONE);
            holder.customerTxt.setVisibility(View.GONE);
        }

        Log.d("REF_TAG", "initOrders: " + JsonParser.getString(item, "city_title") + " " + holder.placeTxt.getText().toString() + " " + JsonParser.getInt(item, "referral_status") + " / " + JsonParser.getInt(item, "preferred_status"));

        // Reconfirm overrides only the Confirm state (7), which is already red, so in practice
        // only the label changes.
        boolean reconf = JsonParser.getInt(item,"reconfirm_status") == 1 ?  true : false;
        if(reconf && state == 7){
            st = "Reconfirm";
            res = R.drawable.red_bg;
        }

        // Label and background are written last, so the reconfirm override above wins over the
        // switch result.
        holder.txtState.setText(st);
        holder.txtState.setBackgroundResource(res);


    }

    private void onItemClick(String orderId, int position, int preferredStatus) {
        // Taps are ignored while no listener is set.
        if (onTapListener != null)
            onTapListener.onTapView(orderId, position,preferredStatus);
    }

    public interface OnTapListener {
        /**
         * Called from the row's click handler on the main thread, with the order's id string and
         * its preferred_status value.
         */
        void onTapView(String orderId, int position, int preferredStatus);
    }
}
