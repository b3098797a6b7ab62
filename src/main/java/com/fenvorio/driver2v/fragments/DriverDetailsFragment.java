/*
 * Shows one driver's profile, fetched from the server for `driverId`. The profile includes the
 * name, rating, about text, a list of cars and a swipeable pager of comments. `onCreateView` binds
 * the views, attaches button listeners, then starts the details request, and the request's
 * callback fills every view. The exclude and add-preferred buttons each send a request for the
 * same `driverId` and leave the screen when it completes. The caller must set `driverId` before
 * the view is created, because the request reads it at that point.
 */
package com.fenvorio.driver2v.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvorio.driver2v.R;
import com.fenvorio.driver2v.adapters.GpuDriversDetailAdapter;
import com.fenvorio.driver2v.helpers.AppHttpClient;
import com.fenvorio.driver2v.helpers.AppManager;
import com.fenvorio.driver2v.helpers.JsonParser;

import org.json.JSONArray;
import org.json.JSONObject;

public class DriverDetailsFragment extends Fragment {

    private ListView carsList;
    private LinearLayout headerView, footerView;
    private GpuDriversDetailAdapter gpuDriversDetailAdapter;
    private LinearLayout commentsLayout;
    private RatingBar ratingBar;
    private Adapter adapter;
    private ViewPager commentPager;
    private TextView driverName, ratingTxt, reviewCountTxt, aboutTxt;
    /**
     * Set by the opening screen, such as `DriversNetworkFragment`, before the fragment is shown;
     * it is read once when the view is created and again by each button request.
     */
    public String driverId = "";

    private Button excludeBtn, addPreferredBtn;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_driver_details, container, false);
        initViews(view);
        initListeners();
        // Runs after `initViews`, because the callback writes into the text views and both
        // adapters created there.
        getDriverDetails();
        initActionBar(view);
        return view;
    }

    private void initActionBar(View view) {
        ((TextView)view.findViewById(R.id.title)).setText(R.string.txt_heading_drivers_network);
        ImageButton imageButton = (ImageButton) view.findViewById(R.id.btnLeft);
        imageButton.setImageResource(R.drawable.ic_arrow_left);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });
    }

    private void initListeners() {
        excludeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The callback goes back without looking at `status`, so the screen closes whether
                // or not the exclude request succeeded.
                AppHttpClient.getInstance().showProgress(getActivity()).excludeDriver(driverId, new AppHttpClient.Callback() {
                    @Override
                    public void onCompleted(int status, String res) {
                        getActivity().onBackPressed();
                    }
                });
            }
        });
        addPreferredBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same pattern as exclude: on completion the fragment pops itself off, whatever
                // status is returned.
                AppHttpClient.getInstance().showProgress(getActivity()).addDriverPreferred(driverId, new AppHttpClient.Callback() {
                    @Override
                    public void onCompleted(int status, String res) {
                        getActivity().onBackPressed();
                    }
                });
            }
        });
    }

    private void initViews(View view) {
        headerView = (LinearLayout) view.findViewById(R.id.headerView);
        footerView = (LinearLayout) view.findViewById(R.id.footerView);
        commentsLayout = (LinearLayout) view.findViewById(R.id.commentsLayout);
        ratingBar = (RatingBar) view.findViewById(R.id.ratingBar);
        commentPager = (ViewPager) view.findViewById(R.id.commentPager);
        ratingTxt = (TextView) view.findViewById(R.id.ratingTxt);
        reviewCountTxt = (TextView) view.findViewById(R.id.reviewCountTxt);
        aboutTxt = (TextView) view.findViewById(R.id.aboutTxt);
        driverName= (TextView) view.findViewById(R.id.driverName);
        carsList = (ListView) view.findViewById(R.id.carsList);
        excludeBtn = (Button) view.findViewById(R.id.excludeBtn);
        addPreferredBtn = (Button) view.findViewById(R.id.addPreferredBtn);

        ((ViewGroup) headerView.getParent()).removeView(headerView);
        ((ViewGroup) footerView.getParent()).removeView(footerView);

        // ListView rows need AbsListView params rather than the LinearLayout ones from the layout.
        headerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        // Each view is detached from its parent just above because a view that already has a
        // parent cannot be added to the `ListView` as a header or footer.
        footerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        // Header and footer are added before `setAdapter`, which older Android versions require
        // for `addHeaderView` to take effect.
        carsList.addHeaderView(headerView);
        // The footer is passed `isSelectable` false, so taps on it do not reach any item click
        // handling; the header keeps the default and stays selectable.
        carsList.addFooterView(footerView, null, false);
        // Starts with an empty array; the cars are filled in later by `reloadData` when the
        // details response arrives.
        carsList.setAdapter(gpuDriversDetailAdapter = new GpuDriversDetailAdapter(getActivity(), this, new JSONArray()));

        // A null array makes `getCount` return 0, so the pager shows no pages until comments
        // arrive.
        commentPager.setAdapter(adapter = new Adapter(null));
    }

    public void getDriverDetails() {
        AppHttpClient.getInstance().showProgress(getActivity()).getGpuDriverDetails(driverId, new AppHttpClient.Callback() {
            @Override
            public void onCompleted(int status, String res) {
                // Any status other than 200 shows a short toast and closes the screen instead of
                // leaving empty fields.
                if (status == 200) {
                    JSONObject object = JsonParser.createObject(res);
                    JSONArray comments = JsonParser.getArray(object, "comments");
                    gpuDriversDetailAdapter.reloadData(JsonParser.getArray(object, "cars"));
                    // Rounds the rating to one decimal for display, for example 3.87 becomes "3.9"
                    // (the separator follows the default locale); the same value then drives the
                    // rating bar below.
                    ratingTxt.setText(String.format("%.1f", JsonParser.getFloat(object, "gpu_rating_val")));
                    // The review count is the number of comment entries returned, not a separate
                    // server field.
                    reviewCountTxt.setText(String.format(getString(R.string.txt_review_count), comments.length()));
                    aboutTxt.setText(JsonParser.getString(object, "views_text"));
                    ratingBar.setRating(JsonParser.getFloat(object, "gpu_rating_val"));
                    driverName.setText(String.format("%s %s", JsonParser.getString(object, "first_name"), JsonParser.getString(object, "last_name")));
                    // With no comments the whole comments section is hidden rather than showing an
                    // empty pager.
                    if (comments.length() == 0) {
                        commentsLayout.setVisibility(View.GONE);
                    } else {
                        adapter.reloadData(comments);
                    }
                } else {
                    Toast.makeText(getActivity(), "Something went wrong, please try again later", Toast.LENGTH_SHORT).show();
                    getActivity().onBackPressed();
                }
            }
        });
    }

    /**
     * Pager adapter over the JSON array of comments. Each page inflates `item_comment` and shows
     * the comment text and its `postdate`, formatted by `AppManager`.
     */
    class Adapter extends PagerAdapter {

        private JSONArray arrInfo;

        public Adapter(JSONArray arrInfo) {
            this.arrInfo = arrInfo;
        }

        @Override
        public int getCount() {
            return arrInfo != null ? arrInfo.length() : 0;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // Each page's key object is the page view itself, which lets `destroyItem` remove it
            // directly.
            return o == view;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Inflated with no root, so the page is attached by hand through `container.addView`
            // below, which `PagerAdapter` expects `instantiateItem` to do.
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.item_comment, null);
            JSONObject info = JsonParser.getObject(arrInfo, position);

            TextView comment = (TextView) view.findViewById(R.id.commentTxt);
            comment.setText(JsonParser.getString(info, "comments"));

            TextView date = (TextView) view.findViewById(R.id.dateTxt);
            date.setText(AppManager.getInstance().getDate(JsonParser.getString(info, "postdate")));

            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        /**
         * Swaps in the new array and notifies the pager so that it re-reads `getCount` and builds
         * the pages.
         */
        public void reloadData(JSONArray array) {
            arrInfo = array;
            notifyDataSetChanged();
        }
    }

}
