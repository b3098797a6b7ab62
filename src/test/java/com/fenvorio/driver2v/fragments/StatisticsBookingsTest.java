/*
 * Robolectric tests cover the menu screens and the statistics tab, and the file also holds helpers
 * shared with the other fragment tests. annaMain signs a seed driver in by writing AppManager
 * fields and a stored device id directly instead of logging in, then builds MainActivity. Screens
 * open through the navigation menu or the tab host, and the tests idle the looper until the test
 * server's replies show in lists, texts or dialogs. Other tests point SingletonRest's Retrofit
 * services at a failing local server, remove screens before their replies arrive, or call
 * SingletonRest endpoints directly to check the profile the server keeps.
 */
package com.fenvorio.driver2v.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvorio.driver2v.BuildConfig;
import com.fenvorio.driver2v.InputData;
import com.fenvorio.driver2v.R;
import com.fenvorio.driver2v.TestServer;
import com.fenvorio.driver2v.activities.MainActivity;
import com.fenvorio.driver2v.activities.SplashActivity;
import com.fenvorio.driver2v.adapters.FutureHistoryAdapter;
import com.fenvorio.driver2v.adapters.FutureHistoryDetailAdapter;
import com.fenvorio.driver2v.dialog.MaterialProgressDialog;
import com.fenvorio.driver2v.helpers.AppHttpClient;
import com.fenvorio.driver2v.helpers.AppManager;
import com.fenvorio.driver2v.helpers.JsonParser;
import com.fenvorio.driver2v.helpers.SingletonRest;
import com.fenvorio.driver2v.model.ProfileData;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 8: the statistics tab, invoices, future and history bookings. */
@RunWith(RobolectricTestRunner.class)
public class StatisticsBookingsTest {

    @Before
    public void setUp() {
        TestServer.start();
    }

    /** Anna (did 17) signed in on the seed's device, online, her profile loaded. */
    static MainActivity annaMain() {
        annaSignedIn();
        return Robolectric.setupActivity(MainActivity.class);
    }

    static void annaSignedIn() {
        Context app = RuntimeEnvironment.getApplication();
        // The device id is stored before AppManager.init runs. The access-denied test shows that
        // another driver signing in with this id makes the server refuse this driver's calls.
        app.getSharedPreferences(AppManager.sharedPrefName, Context.MODE_PRIVATE).edit().putString("udid", "anna-phone").commit();
        AppManager.init(app);
        AppManager m = AppManager.getInstance();
        // These fields skip the sign-in and first-login steps: the driver is logged in, online and
        // has no documents pending, so MainActivity starts without those steps.
        m.userId = "17";
        m.isLoggedIn = true;
        m.isFirstLogin = false;
        m.isOffline = false;
        m.isDocRequired = false;
        m.userInfo = JsonParser.createObject("{\"first_name\":\"Anna\",\"last_name\":\"Berg\"}");
    }

    static void showTab(MainActivity main, int tab) {
        ((FragmentTabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(tab);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static Menu menu(MainActivity main) {
        return ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
    }

    @Test
    public void invoicesNewestFirstAndATapOpensItsPdf() {
        MainActivity main = annaMain();
        menu(main).performIdentifierAction(R.id.invoices, 0);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = main.findViewById(R.id.invoices_recycler);
        // Rows appear only after the reply and layout, and three rows make up the whole seeded
        // list.
        TestServer.idleUntil(() -> list.getChildCount() == 3);
        // Invoices are expected newest first, with the highest number on top.
        String[] numbers = {"INV-1703", "INV-1702", "INV-1701"};
        for (int i = 0; i < 3; i++) {
            assertEquals(numbers[i], text(list.getChildAt(i), R.id.invoice_number));
        }
        View row = list.getChildAt(1);
        // The date, the order count and the cost are joined with spaces, so "7 760.50" means 7
        // orders and 760.50.
        assertEquals("2024-02-29 7 760.50", text(row, R.id.invoice_date) + " " + text(row, R.id.orders) + " " + text(row, R.id.costs));
        long now = SystemClock.uptimeMillis();
        // A down event followed by an up event 50 ms later at the same point makes a tap five
        // pixels into the second row.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, row.getY() + 5, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, row.getY() + 5, 0));
        Intent pdf = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pdf.getAction());
        // The tap opens the invoice's PDF with ACTION_VIEW at HOST_URL followed by
        // "invoices/<number>.pdf".
        assertEquals(Invoices.HOST_URL + "invoices/INV-1702.pdf", pdf.getDataString());
    }

    static Fragment top(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.menu_frag_content_container);
    }

    static void click(ListView list, int i) {
        // Passing a bound row view, rather than null, gives the click listener the row view that a
        // real item click would give it.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The drawer list on top, once the server's days have arrived. */
    private static FutureHistoryAdapter days(MainActivity main) {
        // Idles first so the menu's fragment transaction runs, then waits for the server's days to
        // fill the list.
        shadowOf(Looper.getMainLooper()).idle();
        ListView days = top(main).getView().findViewById(R.id.listView);
        TestServer.idleUntil(() -> days.getAdapter().getCount() > 0);
        return (FutureHistoryAdapter) days.getAdapter();
    }

    private static String day(FutureHistoryAdapter days, int i) {
        // Each day row is a single TextView that holds the formatted day.
        return ((TextView) days.getView(i, null, null)).getText().toString();
    }

    private static String format(String pattern, JSONObject order) {
        // ordertime is in seconds, so it is multiplied by 1000 for Date. The English locale keeps
        // day and month names independent of the default locale.
        return new SimpleDateFormat(pattern, Locale.ENGLISH).format(new Date(JsonParser.getLong(order, "ordertime") * 1000));
    }

    /** A day's orders, then the first order's booking detail. */
    private static LiveBookingDetailFragment openFirstOrder(MainActivity main, String route) {
        // Clicking the first day replaces the top screen with that day's orders, so top(main) now
        // returns the orders list.
        click((ListView) top(main).getView().findViewById(R.id.listView), 0);
        ListView orders = top(main).getView().findViewById(R.id.listView);
        JSONObject order = ((FutureHistoryDetailAdapter) orders.getAdapter()).getItem(0);
        View row = orders.getAdapter().getView(0, null, orders);
        assertEquals(route, text(row, R.id.fromTxt) + " - " + text(row, R.id.toTxt));
        assertEquals(format("EEE dd MMM yyyy HH:mm", order), text(row, R.id.dateTxt) + " " + text(row, R.id.timeTxt));
        ImageView car = row.findViewById(R.id.userImg);
        Drawable placeholder = car.getDrawable();
        // The placeholder drawable is captured first, and a different drawable means the car image
        // has loaded before the order is opened.
        TestServer.idleUntil(() -> car.getDrawable() != placeholder);
        click(orders, 0);
        return (LiveBookingDetailFragment) top(main);
    }

    @Test
    public void futureDaysOldestFirstOpenTheirOrdersThenTheBooking() throws JSONException {
        MainActivity main = annaMain();
        menu(main).performIdentifierAction(R.id.futureBookings, 0);
        FutureHistoryAdapter days = days(main);
        // Future days are sorted oldest first, with one order per day.
        assertEquals("[[507], [508]]", ids(days.dataList).toString());
        assertEquals(format("EEE MMM dd yyyy", days.dataList.get(1).get(0)), day(days, 1));
        // More orders: one on a day already shown, one on a later day.
        long time = JsonParser.getLong(days.dataList.get(1).get(0), "ordertime");
        // reloadData merges the new orders into the days. 901 has the same ordertime as 508, so it
        // joins that day. 902 lies 2 × 86400 s later, so it makes a new last day.
        days.reloadData(new JSONArray().put(new JSONObject().put("id", 902).put("ordertime", time + 2 * 86400))
                .put(new JSONObject().put("id", 901).put("ordertime", time)));
        assertEquals("[[507], [508, 901], [902]]", ids(days.dataList).toString());
        assertEquals(format("EEE MMM dd yyyy", days.dataList.get(2).get(0)), day(days, 2));
        LiveBookingDetailFragment booking = openFirstOrder(main, "Chatswood - Sydney Airport");
        // The detail keeps the order id and flags the list it was opened from.
        assertEquals("507", booking.orderId);
        assertTrue(booking.isFromFuture);
    }

    @Test
    public void historyDaysNewestFirstAndOffloadsListTheSameWay() {
        MainActivity main = annaMain();
        menu(main).performIdentifierAction(R.id.historyBookings, 0);
        FutureHistoryAdapter days = days(main);
        // History days are sorted newest first.
        assertEquals("[[510], [511], [512]]", ids(days.dataList).toString());
        assertEquals(format("MMM dd yyyy", days.dataList.get(0).get(0)), day(days, 0));
        LiveBookingDetailFragment booking = openFirstOrder(main, "Sydney - Penrith");
        assertEquals("510", booking.orderId);
        assertTrue(booking.isFromHistory);

        FutureHistoryFragment.FragmentType[] types = {FutureHistoryFragment.FragmentType.FUTURE_OFFLOAD, FutureHistoryFragment.FragmentType.HISTORY_OFFLOAD};
        String[] offloads = {"[[504, 505]]", "[[506]]"};
        for (int i = 0; i < 2; i++) {
            FutureHistoryFragment list = new FutureHistoryFragment();
            // Each offload type is pushed onto the menu container, and days(main) then reads the
            // new top list.
            list.type = types[i];
            main.addFragment(list);
            // Two offloads may share a day or not.
            assertEquals(offloads[i], ids(days(main).dataList).toString().replace("], [", ", "));
        }
        // The last screen pushed is the history-offload one, identified by its title.
        assertEquals(main.getString(R.string.txt_menu_history_offload), text(top(main).getView(), R.id.title));
    }

    @Test
    public void statisticsShowTheDriversFiguresBesideTheBestDrivers() {
        MainActivity main = annaMain();
        showTab(main, MainActivity.OFFLOAD_TAB);
        View tab = main.findViewById(R.id.tabOffloadContainer).getRootView();
        // A non-empty earnings text is the sign that the statistics reply has arrived.
        TestServer.idleUntil(() -> !text(tab, R.id.earnings_nathan).isEmpty());
        assertEquals("Anna's", text(tab, R.id.name));
        assertEquals("Anna", text(tab, R.id.table_name));
        // Ids and figures pair up by index: the first six belong to the "_nathan" column and the
        // last six to the "_driver" column.
        int[] ids = {R.id.earnings_nathan, R.id.bookings_nathan, R.id.customers_nathan, R.id.referral_nathan, R.id.rating_nathan,
                R.id.my_customers_nathan, R.id.earnings_driver, R.id.bookings_driver, R.id.customers_driver, R.id.referral_driver,
                R.id.rating_driver, R.id.my_customers_driver};
        String[] figures = {"$ 105.00", "2", "1", "$ 6.00", "4.6", "1", "$ 270.00", "2", "1", "$ 12.00", "4.9", "0"};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(figures[i], text(tab, ids[i]));
        }
        // The latest dialog is a MaterialProgressDialog, and it is closed once the figures are
        // shown.
        assertTrue(ShadowDialog.getLatestDialog() instanceof MaterialProgressDialog);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aReplyWithoutABodyOrForAScreenLeftOnlyClosesTheProgressDialog() throws IOException {
        // The failing server binds to the same host as SERVER_URL on a free port, since port 0
        // lets the system choose one.
        String host = URI.create(BuildConfig.SERVER_URL).getHost();
        HttpServer failing = HttpServer.create(new InetSocketAddress(host, 0), 0);
        failing.createContext("/", exchange -> {
            // Every request gets status 503 with no body, because a length of -1 means none is
            // sent.
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        failing.start();
        SingletonRest rest = SingletonRest.getInstance();
        // The private "invoice" and "tableData" services are read by reflection and replaced with
        // proxies built by a Retrofit pointed at the failing server. getInterfaces()[0] takes the
        // service interface that each original Retrofit proxy implements.
        Object invoices = ReflectionHelpers.getField(rest, "invoice");
        Object totals = ReflectionHelpers.getField(rest, "tableData");
        Retrofit unavailable = new Retrofit.Builder().baseUrl("http://" + host + ":" + failing.getAddress().getPort() + "/")
                .addConverterFactory(GsonConverterFactory.create()).build();
        try {
            ReflectionHelpers.setField(rest, "invoice", unavailable.create(invoices.getClass().getInterfaces()[0]));
            ReflectionHelpers.setField(rest, "tableData", unavailable.create(totals.getClass().getInterfaces()[0]));
            MainActivity main = annaMain();
            menu(main).performIdentifierAction(R.id.invoices, 0);
            // Running pending transactions creates the invoices screen and its progress dialog
            // now, before the looper can deliver any reply.
            main.getSupportFragmentManager().executePendingTransactions();
            progressCloses();
            main.onBackPressed();
            showTab(main, MainActivity.OFFLOAD_TAB);
            progressCloses();
            // An error reply must close the dialog without finishing the activity.
            assertFalse(main.isFinishing());
        } finally {
            // The real services are restored and the failing server stopped even if an assertion
            // fails, so the rest of this test and later tests reach the test server again.
            ReflectionHelpers.setField(rest, "invoice", invoices);
            ReflectionHelpers.setField(rest, "tableData", totals);
            failing.stop(0);
        }

        // The screen is gone before the invoices' list comes, and before the statistics' refusal.
        MainActivity main = annaMain();
        menu(main).performIdentifierAction(R.id.invoices, 0);
        main.getSupportFragmentManager().executePendingTransactions();
        // leave removes the screen at once, before the looper lets the invoices reply in.
        leave(main, Invoices.class);
        progressCloses();

        boolean[] elsewhere = {false};
        // Another driver signing in on this device makes the server refuse the next statistics
        // call, so the refusal arrives for a screen that has already been removed.
        AppHttpClient.getInstance().login("ben@driver.example", "ben-pass", (status, reply) -> elsewhere[0] = true);
        TestServer.idleUntil(() -> elsewhere[0]);
        ((FragmentTabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(MainActivity.OFFLOAD_TAB);
        main.getSupportFragmentManager().executePendingTransactions();
        leave(main, OffloadFragment.class);
        progressCloses();
    }

    /** Removes the screens of this type at once, before any reply for them is let in. */
    static void leave(MainActivity main, Class<? extends Fragment> screen) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (screen.isInstance(fragment)) {
                // commitNow removes the fragment at once, so no later looper turn sees the screen.
                main.getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
            }
        }
    }

    private static void progressCloses() {
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof MaterialProgressDialog);
        // The dialog is captured before idling, so a dialog shown later cannot take the place of
        // the one being checked.
        TestServer.idleUntil(() -> !progress.isShowing());
    }

    @Test
    public void accessDeniedSignsTheDriverOut() {
        MainActivity main = annaMain();
        boolean[] elsewhere = {false};
        // Ben signs in on Anna's device, so the server refuses Anna's next call there.
        AppHttpClient.getInstance().login("ben@driver.example", "ben-pass", (status, reply) -> elsewhere[0] = true);
        TestServer.idleUntil(() -> elsewhere[0]);
        showTab(main, MainActivity.OFFLOAD_TAB);
        // The refused call finishes the activity, shows the toast, clears isLoggedIn and starts
        // SplashActivity.
        TestServer.idleUntil(main::isFinishing);
        assertTrue(ShadowToast.showedToast("Access Denied"));
        assertFalse(AppManager.getInstance().isLoggedIn);
        assertEquals(SplashActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void singletonRestCallsReturnTheServersState() throws Exception {
        annaSignedIn();
        SingletonRest rest = SingletonRest.getInstance();
        // Each call runs synchronously with execute() and returns the parsed body.
        ProfileData profile = rest.getProfileData(form()).execute().body();
        assertEquals("Anna Berg anna@driver.example +61 412345678", profile.getFirstName() + " " + profile.getSecondName() + " "
                + profile.getEmail() + " " + profile.getMobileCode() + " " + profile.getPhoneNumber());
        assertEquals("7 Harbour St Sydney 2000 NSW-2231 51824753556", profile.getStreetNumber() + " " + profile.getStreet() + " "
                + profile.getSuburb() + " " + profile.getPostCode() + " " + profile.getLicence() + " " + profile.getABN());
        assertEquals(Arrays.asList("+61", "+64", "+44", "+1"), rest.getCountryCode(form()).execute().body().getCountryCodes());
        assertEquals("ANNA17", rest.getCodeInfo(form()).execute().body().getCode());
        assertTrue(rest.setPhone(form("phone", "+61 400 111 222")).execute().body().getSuccess());
        // An invalid value comes back as error text in the reply body.
        assertEquals("Invalid phone number", rest.setPhone(form("phone", "call me")).execute().body().getError());
        assertTrue(rest.setEmail(form("email", "friend@mail.example")).execute().body().getSuccess());
        assertEquals("Invalid email", rest.setEmail(form("email", "friend")).execute().body().getError());

        assertTrue(rest.setProfile(form("suburb", "Manly")).execute().body().getSuccess());
        // The profile update refuses an email that another seed driver already uses.
        assertEquals("Email already in use", rest.setProfile(form("email", "ben@driver.example")).execute().body().getError());
        // A two-byte image/jpeg part named "file" is uploaded as the driver's photo.
        MultipartBody.Part photo = MultipartBody.Part.createFormData("file", "me.jpg", RequestBody.create(MediaType.parse("image/jpeg"), new byte[]{1, 2}));
        assertTrue(rest.setImage(form(), photo).execute().body().getSuccess());
        profile = rest.getProfileData(form()).execute().body();
        // Reloading the profile shows the changed suburb and an image path built from the driver
        // id 17 and the uploaded file name.
        assertEquals("Manly img/drivers/17/me.jpg", profile.getSuburb() + " " + profile.getImageUrl());
    }

    private static Map<String, String> form(String... pairs) {
        // Each call starts from a new InputData map of base fields, then takes the pairs two at a
        // time as key and value, so form("email", "x") adds one entry.
        Map<String, String> map = new InputData().data();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put(pairs[i], pairs[i + 1]);
        }
        return map;
    }

    /**
     * Turns each day's orders into their ids so that grouping and order can be compared as text,
     * such as "[[507], [508]]" for two days of one order each.
     */
    static List<List<Integer>> ids(List<List<JSONObject>> days) {
        List<List<Integer>> ids = new ArrayList<>();
        for (List<JSONObject> day : days) {
            List<Integer> dayIds = new ArrayList<>();
            for (JSONObject order : day) {
                dayIds.add(JsonParser.getInt(order, "id"));
            }
            ids.add(dayIds);
        }
        return ids;
    }
}
