/*
 * Groups order JSON objects into one list row per calendar day, each row showing a day label in a
 * TextView built in code. reloadData turns each order's "ordertime" into a Date, sorts the dates
 * newest first for history or oldest first for future orders, and collects one label per distinct
 * day into dates. It then moves every order into the dataList bucket whose index matches its day's
 * label. The two lists stay index-aligned: getCount reads dates, and dataList.get(i) holds the
 * orders behind row i.
 */
package com.fenvorio.driver2v.adapters;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvorio.driver2v.R;
import com.fenvorio.driver2v.fragments.FutureHistoryFragment;
import com.fenvorio.driver2v.helpers.AppManager;
import com.fenvorio.driver2v.helpers.JsonParser;
import com.fenvorio.driver2v.widgets.Typefaces;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class FutureHistoryAdapter extends BaseAdapter {

    /**
     * Outer index equals the label's index in dates; within one bucket, orders keep their order
     * from the input array, since each day scans the unsorted copy from the start.
     */
    public List<List<JSONObject>> dataList = new ArrayList<>();
    /**
     * One label per row with no duplicates; future orders get a weekday name before the month,
     * history rows do not.
     */
    List<String> dates = new ArrayList<String>();
    /**
     * Picks both the sort direction and the label format in reloadData.
     */
    FutureHistoryFragment.FragmentType type;
    private Context ctx;

    public FutureHistoryAdapter(final Context context, final FutureHistoryFragment.FragmentType type) {

        this.ctx = context;
        this.type = type;

    }

    @Override
    public int getCount() {
        return dates.size();
    }

    @Override
    public Object getItem(int i) {
        // No item object is exposed; the orders of row i are read from dataList.get(i).
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        // Styling is applied only when a view is first built; a recycled view keeps it and only
        // gets new text below.
        if (view == null) {

            view = new TextView(ctx);

            ((TextView) view).setTextColor(Color.WHITE);
            // 10 dp is converted to pixels so the padding scales with screen density.
            int padding = (int) AppManager.getInstance().pxFromDp(10);
            view.setPadding(padding, padding, padding, padding);
            view.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

            view.setBackgroundResource(R.drawable.black_alfa);

            ((TextView) view).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_big, 0);
            ((TextView) view).setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            ((TextView) view).setTypeface(Typefaces.get(ctx, ctx.getString(R.string.Roboto_Light)));

        }

        ((TextView) view).setText((dates.get(position)));

        return view;
    }

    /**
     * Appends to dates and dataList without clearing them, so a second call adds rows below the
     * earlier ones, and its orders on a day already shown join that day's row.
     */
    public void reloadData(JSONArray jsonArray) {

        List<JSONObject> arr = JsonParser.getJsonObjectsList(jsonArray.toString());

        List<Date> datesList = new ArrayList<>();

        // Starts the first of three timed phases whose durations go to the "Tracer" log.
        long time = Calendar.getInstance().getTimeInMillis();
        for (int i = 0; i < arr.size(); i++) {
            long ordertime = JsonParser.getLong(arr.get(i), "ordertime");
            // The code treats ordertime as seconds since the epoch, so it is scaled to the
            // milliseconds Date expects, e.g. 1,000 s becomes 1,000,000 ms.
            Date d = new Date(ordertime * 1000L);
            datesList.add(d);
        }
        Log.d("Tracer", "1: " + (Calendar.getInstance().getTimeInMillis() - time));

        time = Calendar.getInstance().getTimeInMillis();
        // Unsorted copy kept index-aligned with arr, so tmpList.get(j) is always the date of
        // arr.get(j) during the grouping phase.
        List<Date> tmpList = new ArrayList<>(datesList);
        Comparator<Date> comparator = null;
        if (type == FutureHistoryFragment.FragmentType.HISTORY_ORDER) {
            comparator = new Comparator<Date>() {
                @Override
                public int compare(Date lhs, Date rhs) {
                    // Negating the natural order sorts newest first.
                    return lhs.compareTo(rhs) * -1;
                }
            };
        } else if (type == FutureHistoryFragment.FragmentType.FUTURE_ORDER) {
            comparator = new Comparator<Date>() {
                @Override
                public int compare(Date lhs, Date rhs) {
                    return lhs.compareTo(rhs);
                }
            };
        }
        // If type matches neither branch, comparator stays null and Collections.sort falls back to
        // natural ascending order.
        Collections.sort(datesList, comparator);

        // Keeps one Date per distinct formatted day of this call, and in rows the index of that
        // day's row in dates. A duplicate is removed and i is stepped back so the shifted next
        // element is not skipped.
        List<Integer> rows = new ArrayList<>();
        for (int i = 0; i < datesList.size(); i++) {
            SimpleDateFormat sdf = new SimpleDateFormat(
                    "MMM dd yyyy", Locale.ENGLISH);
            if (type == FutureHistoryFragment.FragmentType.FUTURE_ORDER) {
                sdf = new SimpleDateFormat("EEE MMM dd yyyy", Locale.ENGLISH);
            }
            sdf.setTimeZone(TimeZone.getDefault());

            // A label left from an earlier call is found here, and its existing index goes into
            // rows, so this call's orders join that older row.
            if (!dates.contains((sdf.format(datesList.get(i))))) {
                dates.add(sdf.format(datesList.get(i)));
            } else if (rows.contains(dates.indexOf(sdf.format(datesList.get(i))))) {
                datesList.remove(i);
                i--;
                continue;
            }
            // After removals, rows.get(i) is the dates index for datesList.get(i).
            rows.add(dates.indexOf(sdf.format(datesList.get(i))));

        }
        Log.d("Tracer", "2: " + (Calendar.getInstance().getTimeInMillis() - time));

        time = Calendar.getInstance().getTimeInMillis();
        // Each new day gets its row; for each kept day, matching orders are moved out of arr and
        // tmpList together into that day's row, keeping their indices paired; j-- re-checks the
        // element that slid into slot j.
        while (dataList.size() < dates.size()) {
            // Pads dataList with empty buckets so every label added in this call has one at the
            // same index.
            dataList.add(new ArrayList<JSONObject>());
        }
        for (int i = 0; i < datesList.size(); i++) {
            for (int j = 0; j < tmpList.size(); j++) {
                // Both the label and this test use the default time zone, so an order lands in the
                // row whose label shows its own day.
                if (isSameDay(datesList.get(i), tmpList.get(j))) {
                    dataList.get(rows.get(i)).add(arr.get(j));
                    // Removing the pair from both lists keeps them aligned and stops an order from
                    // being matched to a later day.
                    arr.remove(j);
                    tmpList.remove(j);
                    j--;
                }
            }
        }
        Log.d("Tracer", "3: " + (Calendar.getInstance().getTimeInMillis() - time));

        notifyDataSetChanged();
    }

    private boolean isSameDay(Date date, Date date1) {
        Calendar calendar1 = Calendar.getInstance();
        Calendar calendar2 = Calendar.getInstance();
        calendar1.setTime(date);
        calendar2.setTime(date1);
        // Two dates match only when both year and day-of-year agree, so 23:59 and 00:01 of the
        // next day fall in different rows.
        return calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR)
                && calendar1.get(Calendar.DAY_OF_YEAR) == calendar2
                .get(Calendar.DAY_OF_YEAR);
    }
}
