/*
 * Robolectric tests cover the Live tab and its booking detail, using a seed driver started online
 * through DashboardTest.startMain so the first poll's lists are loaded. rows lays out the
 * RecyclerView and reads its section headers and booking rows, and tapRow opens a row's detail.
 * detail waits for a given state and returns the visible buttons, in the order of ACTIONS. Each
 * action test clicks a button, lets the server answer, and then checks the new state, the offered
 * actions, the list rows and AppManager's lists.
 */
package com.fenvorio.driver2v.fragments;

import android.app.Dialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvorio.driver2v.BuildConfig;
import com.fenvorio.driver2v.R;
import com.fenvorio.driver2v.TestServer;
import com.fenvorio.driver2v.activities.MainActivity;
import com.fenvorio.driver2v.adapters.LiveAdapter;
import com.fenvorio.driver2v.helpers.AppManager;
import com.fenvorio.driver2v.helpers.JsonParser;
import com.fenvorio.driver2v.widgets.BadgeView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.fenvorio.driver2v.fragments.DashboardTest.pollUntil;
import static com.fenvorio.driver2v.fragments.DashboardTest.startMain;
import static com.fenvorio.driver2v.fragments.DashboardTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 7: the Live tab's bookings and the booking detail with its order actions. */
@RunWith(RobolectricTestRunner.class)
public class LiveBookingsTest {

    /**
     * The order of this array sets the order of the list that detail returns, so every expected
     * list must follow it.
     */
    private static final int[] ACTIONS = {R.id.confirmBtn, R.id.reconfirmBtn, R.id.onSiteBtn, R.id.beginBtn,
            R.id.closeBtn, R.id.signboardBtn, R.id.cancelBtn, R.id.refuseBtn};

    private MainActivity main;

    @Before
    public void setUp() {
        TestServer.start();
        main = startMain("anna@driver.example", false);
    }

    private void showTab(int tab) {
        ((FragmentTabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(tab);
        // Switching tabs posts fragment work, so the looper is idled before the tab's views are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The Live list's rows as "place state" or the header's title. */
    private List<String> rows() {
        RecyclerView list = main.findViewById(R.id.liveRecyclerView);
        // RecyclerView creates children only after measure and layout. A 1080 by 10000 pixel area
        // lets the rows be bound as children; rows beyond that height would be missed.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 10000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // A plain TextView child is a section header. A booking row is read as its place text
            // and its state, joined by a space.
            rows.add(row instanceof TextView ? ((TextView) row).getText().toString()
                    : ((TextView) row.findViewById(R.id.placeTxt)).getText() + " " + ((TextView) row.findViewById(R.id.txtState)).getText());
        }
        return rows;
    }

    /** Opens the detail of the Live list's row at an adapter position. */
    private void tapRow(int position) {
        // Called only for its layout step: without bound children,
        // findViewHolderForAdapterPosition returns null.
        rows();
        RecyclerView list = main.findViewById(R.id.liveRecyclerView);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View detailView() {
        // Searches all support fragments instead of only the Live container, because history and
        // future open the same detail in another container.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof LiveBookingDetailFragment && f.getView() != null) {
                return f.getView();
            }
        }
        return null;
    }

    private String detailText(int id) {
        return ((TextView) detailView().findViewById(id)).getText().toString();
    }

    /** Idles until the detail shows this state, then tells which actions it offers. */
    private List<Integer> detail(String state) {
        // Waiting on the state text covers both cases: the detail appearing, and a server reply
        // changing the state.
        TestServer.idleUntil(() -> detailView() != null && state.equals(detailText(R.id.txtState)));
        List<Integer> shown = new ArrayList<>();
        for (int id : ACTIONS) {
            if (detailView().findViewById(id).getVisibility() == View.VISIBLE) {
                shown.add(id);
            }
        }
        return shown;
    }

    private void act(int button) {
        detailView().findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Whether an alert on screen says this. */
    private static boolean alerted(String message) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Only showing dialogs with a messageTxt view are checked, so alerts already dismissed
            // cannot match.
            TextView text = dialog.isShowing() ? (TextView) dialog.findViewById(R.id.messageTxt) : null;
            if (text != null && text.getText().toString().equals(message)) {
                return true;
            }
        }
        return false;
    }

    private void giveReason(String reason) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) dialog.findViewById(android.support.v7.appcompat.R.id.custom)).getChildAt(0)).setText(reason);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void liveTabShowsTheSectionsNewOrdersAfterThePollAndTheBadgeElsewhere() throws Exception {
        showTab(MainActivity.LIVE_TAB);
        // Adapter positions include the headers: Available is at 0 with rows 1 and 2, Offload at 3
        // with rows 4 and 5, and Current at 6 with rows 7 to 9. tapRow and later tests rely on
        // these positions.
        assertEquals(Arrays.asList("Available", "Sydney to Newcastle Open", "Sydney to Wollongong Open",
                "Offload", "Manly to Sydney Airport Open", "Sydney to Katoomba Confirm",
                "Current", "Chatswood to Sydney Airport Accept", "Sydney to Canberra Reconfirm", "Sydney Airport to Cronulla Begin"), rows());
        // pollUntil lets the 10 s poll run, and the priority count text shows that the poll's data
        // reached the dashboard.
        pollUntil(() -> text(main, R.id.myPriorityCount).equals("My priority bookings: 2"));

        showTab(MainActivity.DASHBOARD_TAB);
        // A raw request to the server books a new order from outside the app, for the next poll to
        // find.
        new URL(BuildConfig.SERVER_URL + "xml.php/?daction=book&from=Bondi&to=Manly").openStream().close();
        // The badge is the second child of the parent of the Live tab's rootView view.
        BadgeView badge = (BadgeView) ((ViewGroup) ((FragmentTabHost) main.findViewById(android.R.id.tabhost)).getTabWidget()
                .getChildTabViewAt(MainActivity.LIVE_TAB).findViewById(R.id.rootView).getParent()).getChildAt(1);
        // While another tab is shown, the new available order is announced on the badge with the
        // count 1.
        pollUntil(() -> badge.getVisibility() == View.VISIBLE && badge.getText().toString().equals("1"));
        showTab(MainActivity.LIVE_TAB);
        // The Available section now has three rows, so the new order sits at index 3 ahead of the
        // Offload header; opening the tab hides the badge.
        assertEquals("Bondi to Manly Open", rows().get(3));
        assertEquals(View.GONE, badge.getVisibility());
    }

    @Test
    public void tapOpensTheDetailInTheLiveTabAndBackReturns() {
        showTab(MainActivity.LIVE_TAB);
        tapRow(1);
        // An open order offers only confirm and refuse.
        assertEquals(Arrays.asList(R.id.confirmBtn, R.id.refuseBtn), detail("Open"));
        assertEquals("Tom Hill", detailText(R.id.customerTxt));
        assertEquals("From Sydney to Newcastle", detailText(R.id.placeTxt));
        assertEquals("$85.00", detailText(R.id.priceTxt));
        // The detail is pushed into the Live tab's own container, and the header's left button
        // pops it, leaving the container empty.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.tabLiveContainer) instanceof LiveBookingDetailFragment);

        detailView().findViewById(R.id.btnLeft).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(main.getSupportFragmentManager().findFragmentById(R.id.tabLiveContainer));
    }

    @Test
    public void aTappedRowHandsOverTheOrderOfItsSection() {
        showTab(MainActivity.LIVE_TAB);
        rows();
        RecyclerView list = main.findViewById(R.id.liveRecyclerView);
        LiveAdapter adapter = (LiveAdapter) list.getAdapter();
        List<String> tapped = new ArrayList<>();
        // The listener records the order id, the id of the item at that position, and the
        // preferred flag, so each tap must hand over its own row's id. Positions 2, 5 and 8 are
        // one row from each section, and only the row at 8 carries preferred 1.
        adapter.setOnTapListener((orderId, position, preferred) -> tapped.add(orderId + "=" + JsonParser.getString(adapter.getItem(position), "id") + "/" + preferred));
        for (int position : new int[]{2, 5, 8}) {
            list.findViewHolderForAdapterPosition(position).itemView.performClick();
        }
        assertEquals(Arrays.asList("502=502/0", "505=505/0", "508=508/1"), tapped);
    }

    @Test
    public void confirmOnSiteBeginAndCloseGoToTheServerAndShowInDetailAndList() {
        showTab(MainActivity.LIVE_TAB);
        tapRow(7);
        // Position 7 is the first Current order, in state Accept.
        assertEquals(Arrays.asList(R.id.confirmBtn, R.id.signboardBtn, R.id.cancelBtn, R.id.refuseBtn), detail("Accept"));
        act(R.id.signboardBtn);
        // The signboard action shows an alert whose text comes back from the server.
        TestServer.idleUntil(() -> alerted("SAM REID"));

        act(R.id.confirmBtn);
        // Each step changes the detail's buttons, and after the reply it also changes the Live
        // list's row for the same order.
        assertEquals(Arrays.asList(R.id.onSiteBtn, R.id.beginBtn, R.id.signboardBtn, R.id.cancelBtn), detail("Confirm"));
        TestServer.idleUntil(() -> rows().contains("Chatswood to Sydney Airport Confirm"));
        act(R.id.onSiteBtn);
        assertEquals(Arrays.asList(R.id.beginBtn, R.id.signboardBtn, R.id.cancelBtn), detail("On site"));
        act(R.id.beginBtn);
        assertEquals(Arrays.asList(R.id.closeBtn, R.id.signboardBtn), detail("Begin"));
        act(R.id.closeBtn);
        // A closed order offers no actions and leaves the current list, which drops from three
        // orders to two.
        assertEquals(Arrays.asList(), detail("Close"));
        TestServer.idleUntil(() -> AppManager.getInstance().currentList.size() == 2);
    }

    @Test
    public void reconfirmNeedsTheCheckBoxAndCancelAndRefuseSendAReason() {
        showTab(MainActivity.LIVE_TAB);
        tapRow(8);
        // Position 8 is the Reconfirm order. In its dialog, btnCancel acts only once the checkbox
        // is ticked, and then it moves the order to Confirm.
        assertEquals(Arrays.asList(R.id.reconfirmBtn, R.id.signboardBtn, R.id.cancelBtn), detail("Reconfirm"));
        act(R.id.reconfirmBtn);
        Dialog reconfirm = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) reconfirm.findViewById(R.id.titleTxt)).getText().toString().startsWith("Reconfirm the booking of "));
        reconfirm.findViewById(R.id.btnCancel).performClick();
        // Without the ticked checkbox, the click leaves the dialog open.
        assertTrue(reconfirm.isShowing());
        ((CheckBox) reconfirm.findViewById(R.id.checkbox)).setChecked(true);
        reconfirm.findViewById(R.id.btnCancel).performClick();
        assertEquals(Arrays.asList(R.id.onSiteBtn, R.id.beginBtn, R.id.signboardBtn, R.id.cancelBtn), detail("Confirm"));

        act(R.id.cancelBtn);
        // Cancel asks for a reason in an alert; once the reason is sent, the order ends in
        // "Canceled by Driver" with no actions.
        giveReason("Car broke down");
        assertEquals(Arrays.asList(), detail("Canceled by Driver"));

        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // Back closes the detail, and position 2 is the second available order.
        tapRow(2);
        detail("Open");
        act(R.id.refuseBtn);
        giveReason("Too far");
        // Refusing closes the detail and drops the order from availableList, leaving one order, so
        // index 1 now holds the remaining available row.
        TestServer.idleUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.tabLiveContainer) == null);
        TestServer.idleUntil(() -> AppManager.getInstance().availableList.size() == 1);
        assertEquals("Sydney to Newcastle Open", rows().get(1));
    }

    @Test
    public void anActionTheServerRefusesLeavesTheStateAndSaysSo() {
        showTab(MainActivity.LIVE_TAB);
        // An open order the driver offloaded: its state offers confirm, the server keeps it for others.
        tapRow(4);
        assertEquals(Arrays.asList(R.id.confirmBtn, R.id.refuseBtn), detail("Open"));
        act(R.id.confirmBtn);
        // The server's refusal shows in an alert as a fixed prefix followed by its reply, and the
        // detail keeps Open with the same two actions.
        TestServer.idleUntil(() -> alerted("The booking was not changed: FAIL?wrong_order_state"));
        assertEquals(Arrays.asList(R.id.confirmBtn, R.id.refuseBtn), detail("Open"));
    }

    @Test
    public void bookingsFromHistoryAndFutureShowTheSameDetailHistoryWithoutActions() throws Exception {
        // 510 is opened as a history booking and 508 as a future one. Each round builds a
        // one-order day list by hand and flags where it came from.
        for (int id : new int[]{510, 508}) {
            FutureHistoryDetailFragment day = new FutureHistoryDetailFragment();
            day.data.add(new JSONObject().put("id", id));
            day.isFromHistory = id == 510;
            day.isFromFuture = id == 508;
            main.openFragment(day);
            shadowOf(Looper.getMainLooper()).idle();
            ListView orders = day.getView().findViewById(R.id.listView);
            // The first order of the day opens the same LiveBookingDetailFragment. From history it
            // offers no actions; from future, a Reconfirm order offers what it offers in Live.
            orders.performItemClick(null, 0, orders.getAdapter().getItemId(0));
            shadowOf(Looper.getMainLooper()).idle();
            if (id == 510) {
                assertEquals(Arrays.asList(), detail("Close"));
                assertEquals("From Sydney to Penrith", detailText(R.id.placeTxt));
                assertEquals("Tom Hill", detailText(R.id.customerTxt));
            } else {
                assertEquals(Arrays.asList(R.id.reconfirmBtn, R.id.signboardBtn, R.id.cancelBtn), detail("Reconfirm"));
            }
            // Two back presses pop the detail and then the day list before the next round.
            main.onBackPressed();
            main.onBackPressed();
        }
    }
}
