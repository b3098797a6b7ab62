/*
 * Lists drivers from a JSON array, each row showing full name, rating, completed-job count, car
 * titles, an avatar and a car image. Every getView inflates a new row and a new Holder, and the
 * recycled view passed in is replaced. reloadData swaps in a new array and refreshes the list.
 */
package com.fenvorio.driver2v.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.fenvorio.driver2v.R;
import com.fenvorio.driver2v.helpers.JsonParser;
import com.fenvorio.driver2v.widgets.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GpuDriversAdapter extends BaseAdapter {

    private JSONArray items;

    private Context ctx;

    private class Holder {

        private TextView userNameTxt;
        private TextView jobsCountTxt;
        private TextView carNameTxt;
        private ImageView carImg;
        private RoundedImageView userImg;
        private RatingBar ratingBar;
    }

    public GpuDriversAdapter(final Context context, final JSONArray data) {

        this.items = data;

        this.ctx = context;

    }

    public void reloadData(final JSONArray data) {

        items = data;

        notifyDataSetChanged();

    }

    @Override
    public int getCount() {
        // The array must be set, since length() is called on it directly.
        return items.length();
    }

    @Override
    public JSONObject getItem(int position) {
        return JsonParser.getObject(items, position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids come from the "did" field.
        return JsonParser.getLong(getItem(position), "did");
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {

        LayoutInflater infalInflater = LayoutInflater.from(ctx);

        view = infalInflater.inflate(R.layout.item_gpu_driver, viewGroup, false);

        Holder holder = new Holder();

        holder.userNameTxt = (TextView) view.findViewById(R.id.userNameTxt);
        holder.jobsCountTxt = (TextView) view.findViewById(R.id.jobsCountTxt);
        holder.carNameTxt = (TextView) view.findViewById(R.id.carNameTxt);
        holder.carImg = (ImageView) view.findViewById(R.id.carImg);
        holder.userImg = (RoundedImageView) view.findViewById(R.id.userImg);
        holder.ratingBar = (RatingBar) view.findViewById(R.id.ratingBar);

        // The name shows as "first last", joined with one space.
        holder.userNameTxt.setText(String.format("%s %s", JsonParser.getString(getItem(position), "first_name"), JsonParser.getString(getItem(position), "last_name")));
        holder.ratingBar.setRating(JsonParser.getFloat(getItem(position), "gpu_rating_val"));
        // The completed-order count fills the txt_jobs_count format string.
        holder.jobsCountTxt.setText(String.format(ctx.getString(R.string.txt_jobs_count), JsonParser.getInt(getItem(position), "orders_complete")));
        List<String> list = JsonParser.getStringList(getItem(position), "cartitles");
        // Each car title is followed by one space, so two titles give "A B " and an empty list
        // gives an empty label.
        String carName = "";
        for (int i = 0; i < list.size(); i++) {
            carName += list.get(i) + " ";
        }
        holder.carNameTxt.setText(carName);

        // Both images are cleared first, so a row with no image shows nothing.
        holder.userImg.setImageBitmap(null);
        holder.carImg.setImageBitmap(null);

        // The server sends the literal "false" when there is no image
        String url = JsonParser.getString(getItem(position), "image");
        if (!url.equalsIgnoreCase("false")) {
            // The relative image path is appended to the fixed base address; equalsIgnoreCase also
            // skips "FALSE" or "False".
            ImageLoader.getInstance().displayImage("https://rides.example/" + url, holder.userImg);
        }

        url = JsonParser.getString(getItem(position), "carimage");
        if (!url.equalsIgnoreCase("false")) {
            ImageLoader.getInstance().displayImage("https://rides.example/" + url, holder.carImg);
        }

        return view;
    }
}
