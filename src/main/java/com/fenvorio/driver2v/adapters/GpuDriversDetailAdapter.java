/*
 * Lists a driver's cars, each row showing name and year above a ViewPager of the car's photos. For
 * each car, the "imgs" entries are turned into photo addresses, and the pager gets a new
 * GalleryPagerAdapter backed by the host fragment's child FragmentManager. A new row is inflated
 * on every getView call.
 */
package com.fenvorio.driver2v.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenvorio.driver2v.R;
import com.fenvorio.driver2v.helpers.JsonParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GpuDriversDetailAdapter extends BaseAdapter {

    private JSONArray items;

    private Fragment fragment;
    private Context ctx;

    private class Holder {

        private TextView carNameTxt;

        private ViewPager carPhotosPager;
    }

    /**
     * The fragment's child FragmentManager is used for every row pager, so the fragment must be
     * attached when rows are built.
     */
    public GpuDriversDetailAdapter(final Context context, final Fragment fragment, final JSONArray data) {

        this.ctx = context;
        this.items = data;
        this.fragment = fragment;
    }

    public void reloadData(final JSONArray data) {

        items = data;

        notifyDataSetChanged();

    }

    @Override
    public int getCount() {
        return items.length();
    }

    @Override
    public JSONObject getItem(int position) {
        return JsonParser.getObject(items, position);
    }

    @Override
    public long getItemId(int position) {
        return JsonParser.getLong(getItem(position), "id");
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {

        LayoutInflater infalInflater = LayoutInflater.from(ctx);

        view = infalInflater.inflate(R.layout.item_driver_cars, viewGroup, false);

        Holder holder = new Holder();

        holder.carNameTxt = (TextView) view.findViewById(R.id.carNameTxt);
        holder.carPhotosPager = (ViewPager) view.findViewById(R.id.carPhotosPager);

        JSONArray array = JsonParser.getArray(getItem(position), "imgs");

        ArrayList<String> arrInfo = new ArrayList<>();

        // Each entry of "imgs" is itself an array whose first item is the folder and second the
        // file name, e.g. ["7","front"] gives base + "img/cars-images/7/front.jpg".
        for (int i = 0; i < array.length(); i++) {
            List<String> arr = JsonParser.getStringList(array, i);
            // Empty entries are skipped and add no page.
            if (!arr.isEmpty()) {
                String url = String.format("%simg/cars-images/%s/%s.jpg", "https://rides.example/", arr.get(0), arr.get(1));
                arrInfo.add(url);
                Log.e("Tracer", "Position: " + position + " Link: " + url);
            }
        }

        Log.d("Pager", "arrInfo = " + arrInfo.size());

        // Each pager needs its own id so its child fragments are kept apart
        holder.carPhotosPager.setId(position + 1);
        // Each call builds a fresh pager adapter with this row's photo list.
        holder.carPhotosPager.setAdapter(new GalleryPagerAdapter(fragment.getChildFragmentManager(), arrInfo));

        // The label shows "dc_name dc_year", joined with one space.
        holder.carNameTxt.setText(String.format("%s %s",
                JsonParser.getString(getItem(position), "dc_name"),
                JsonParser.getString(getItem(position), "dc_year")));

        return view;
    }
}
