/*
 * Lists group titles from a JSON array in rows inflated from item_gpu_group, whose root is cast to
 * a TextView to set the "title" field. A recycled view is reused, and reloadData swaps the array
 * and refreshes the list.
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

import org.json.JSONArray;
import org.json.JSONObject;

public class GpuGroupsAdapter extends BaseAdapter {

    private JSONArray items;

    private Context ctx;

    public GpuGroupsAdapter(final Context context, final JSONArray data) {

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
        // Row ids come from each group's "id" field.
        return JsonParser.getLong(getItem(position), "id");
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {

        // Inflation happens only without a recycled view; a reused row just gets its text
        // replaced.
        if (view == null) {

            LayoutInflater infalInflater = LayoutInflater.from(ctx);

            view = infalInflater.inflate(R.layout.item_gpu_group, viewGroup, false);

        }

        ((TextView) view).setText(JsonParser.getString(getItem(position), "title"));

        return view;
    }
}
