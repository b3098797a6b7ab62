/*
 * Shows the orders of one day, each row giving origin and destination city, date, 24-hour time and
 * a car-type image. A Holder stored as the view's tag caches the child views, so findViewById runs
 * only when a row is first inflated. The list passed to the constructor is held by reference, so
 * later changes to it show after the list refreshes.
 */
package com.fenvorio.driver2v.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenvorio.driver2v.R;
import com.fenvorio.driver2v.helpers.JsonParser;
import com.fenvorio.driver2v.widgets.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public class FutureHistoryDetailAdapter extends BaseAdapter {

    /**
     * The initial empty list is replaced by the constructor's argument.
     */
    private List<JSONObject> data = new ArrayList<>();

    private Context ctx;

    private class Holder {
        RoundedImageView userImg;
        TextView fromTxt;
        TextView toTxt;
        TextView dateTxt;
        TextView timeTxt;
    }

    public FutureHistoryDetailAdapter(final Context context, final List<JSONObject> data) {

        this.data = data;

        this.ctx = context;

    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public JSONObject getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids come from each order's "id" field.
        return JsonParser.getLong(getItem(position), "id");
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {

        Holder holder = null;

        // A recycled view already carries its Holder in the tag; only new views are inflated and
        // searched.
        if (view == null) {
            holder = new Holder();
            view = LayoutInflater.from(ctx).inflate(R.layout.item_future_history_detail, viewGroup, false);

            holder.userImg = (RoundedImageView) view.findViewById(R.id.userImg);
            holder.fromTxt = (TextView) view.findViewById(R.id.fromTxt);
            holder.toTxt = (TextView) view.findViewById(R.id.toTxt);
            holder.dateTxt = (TextView) view.findViewById(R.id.dateTxt);
            holder.timeTxt = (TextView) view.findViewById(R.id.timeTxt);

            view.setTag(holder);
        } else {
            holder = (Holder) view.getTag();
        }


        holder.fromTxt.setText(JsonParser.getString((getItem(position)), "city_title"));
        holder.toTxt.setText(JsonParser.getString((getItem(position)), "city_title_dest"));

        // ordertime is taken as seconds and scaled to milliseconds for Date.
        long ordertime = JsonParser.getLong(getItem(position), "ordertime");
        Date d = new Date(ordertime * 1000L);
        // The date label reads weekday, day, month, year in English, in the device's default time
        // zone, like the time label below.
        SimpleDateFormat sdf = new SimpleDateFormat("EEE dd MMM yyyy", Locale.ENGLISH);
        sdf.setTimeZone(TimeZone.getDefault());
        holder.dateTxt.setText(sdf.format(d));

        sdf = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
        sdf.setTimeZone(TimeZone.getDefault());
        holder.timeTxt.setText(sdf.format(d));

        String url = JsonParser.getString(getItem(position), "cartype_image");
        // The image loads asynchronously; passing the view again on a recycled row replaces its
        // earlier request.
        ImageLoader.getInstance().displayImage(url, holder.userImg);

        return view;
    }
}
