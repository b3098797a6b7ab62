/*
 * Robolectric tests cover the drivers-network tab. Before each test, the test server is started, a
 * seed driver's main screen is opened and the tab is shown. openGroup picks one of three filter
 * buttons, checks the group names the server returns, types a search term and opens the first
 * group. Screens pushed into the tab's container after that are read through inTab. The tests
 * cover the drivers list and its search, the preferred and excluded filters, driver details,
 * moving a driver between lists, and an unknown driver id.
 */
package com.fenvorio.driver2v.fragments;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.fenvorio.driver2v.R;
import com.fenvorio.driver2v.TestServer;
import com.fenvorio.driver2v.activities.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.fenvorio.driver2v.fragments.StatisticsBookingsTest.annaMain;
import static com.fenvorio.driver2v.fragments.StatisticsBookingsTest.click;
import static com.fenvorio.driver2v.fragments.StatisticsBookingsTest.showTab;
import static com.fenvorio.driver2v.fragments.StatisticsBookingsTest.text;
import static com.fenvorio.driver2v.fragments.StatisticsBookingsTest.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Issue 9: the drivers network tab. */
@RunWith(RobolectricTestRunner.class)
public class DriversNetworkTest {

    /**
     * Built again in setUp for each test, so screens pushed in one test never carry over to the
     * next.
     */
    private MainActivity main;

    @Before
    public void setUp() {
        TestServer.start();
        main = annaMain();
        showTab(main, MainActivity.GPU_DRIVER_TAB);
    }

    private View tab() {
        // The tab's own fragment is found by a tag equal to its title string, while inTab reads
        // the container into which the tab pushes further screens.
        return main.getSupportFragmentManager().findFragmentByTag(main.getString(R.string.title_refer)).getView();
    }

    /** The newest screen opened in this tab. */
    private View inTab() {
        Fragment top = main.getSupportFragmentManager().findFragmentById(R.id.tabGpuDriversContainer);
        // Null once nothing is pushed in the container, which the unknown-driver test waits for.
        return top == null ? null : top.getView();
    }

    private void back() {
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void loaded() {
        // Waits for the latest dialog, the progress dialog of the request just made, to close;
        // this relies on that request having opened one already.
        TestServer.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    /** The rows' texts of a list, each row's views joined by "|". */
    private static String rows(ListView list, int... ids) {
        // Row views are built straight from the adapter, so every row counts even when the list
        // has not been laid out. An id of 0 reads the row itself as a TextView. For ids (a, b)
        // over two rows the result reads "a0|b0; a1|b1".
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            all.append(i > 0 ? "; " : "");
            for (int id : ids) {
                all.append(id == 0 ? ((TextView) row).getText() : text(row, id)).append(id == ids[ids.length - 1] ? "" : "|");
            }
        }
        return all.toString();
    }

    /** Chooses which groups the tab shows, then opens the first one with the search term. */
    private ListView openGroup(int kind, String term, String groups) {
        // kind is the id of a filter button; clicking it reloads the groups from the server, hence
        // the wait before the list is read.
        main.findViewById(kind).performClick();
        loaded();
        ListView list = tab().findViewById(R.id.groupsList);
        assertEquals(groups, rows(list, 0));
        ((TextView) tab().findViewById(R.id.searchTxt)).setText(term);
        click(list, 0);
        loaded();
        return inTab().findViewById(R.id.driversList);
    }

    @Test
    public void groupsOpenTheirDriversNarrowedByTheSearchTerm() {
        ListView drivers = openGroup(R.id.allGroupsBtn, "", "Sydney North; Sydney South; Airport Specialists");
        // The space after each car name is part of the displayed text.
        assertEquals("Carla Diaz|2 jobs|BMW 5 Series ; Dmitri Ivanov|1 jobs|Skoda Superb ",
                rows(drivers, R.id.userNameTxt, R.id.jobsCountTxt, R.id.carNameTxt));
        assertEquals(4.9f, ((RatingBar) drivers.getAdapter().getView(0, null, drivers).findViewById(R.id.ratingBar)).getRating(), 0.01f);
        // The "no driver" text stays hidden while the list has drivers and shows once a search
        // leaves none.
        assertEquals(View.GONE, inTab().findViewById(R.id.noDriverTxt).getVisibility());

        // Going back returns to the groups list, so each search opens the group afresh with its
        // new term.
        back();
        drivers = openGroup(R.id.allGroupsBtn, "skoda", "Sydney North; Sydney South; Airport Specialists");
        assertEquals("Dmitri Ivanov", rows(drivers, R.id.userNameTxt));
        back();
        drivers = openGroup(R.id.allGroupsBtn, "nobody", "Sydney North; Sydney South; Airport Specialists");
        assertEquals(0, drivers.getAdapter().getCount());
        assertEquals(View.VISIBLE, inTab().findViewById(R.id.noDriverTxt).getVisibility());
    }

    @Test
    public void preferredAndExcludedListsShowOnlyThoseDrivers() {
        // Each filter narrows both lists: only the group holding a preferred or excluded driver
        // remains, and it holds only that driver.
        assertEquals("Carla Diaz", rows(openGroup(R.id.preferredBtn, "", "Sydney North"), R.id.userNameTxt));
        back();
        assertEquals("Eve Novak", rows(openGroup(R.id.excludedBtn, "", "Sydney South"), R.id.userNameTxt));
    }

    @Test
    public void driverDetailsShowCarsRatingAboutAndDatedComments() {
        click(openGroup(R.id.allGroupsBtn, "", "Sydney North; Sydney South; Airport Specialists"), 0);
        // The details screen fills in after its own request, so the test waits for the name before
        // reading any other field.
        TestServer.idleUntil(() -> text(inTab(), R.id.driverName).equals("Carla Diaz"));
        View details = inTab();
        assertEquals("4.9 2 reviews Ten years of chauffeur work, fluent in Spanish.", text(details, R.id.ratingTxt) + " "
                + text(details, R.id.reviewCountTxt) + " " + text(details, R.id.aboutTxt));
        assertEquals(4.9f, ((RatingBar) details.findViewById(R.id.ratingBar)).getRating(), 0.01f);
        ListView cars = details.findViewById(R.id.carsList);
        assertEquals(3, cars.getAdapter().getCount());
        View car = cars.getAdapter().getView(1, null, cars);
        assertEquals("BMW 5 Series 2021", text(car, R.id.carNameTxt));
        // Each car row's second child is a ViewPager; for this car its adapter has two pages.
        assertEquals(2, ((ViewPager) ((ViewGroup) car).getChildAt(1)).getAdapter().getCount());
        ViewPager comments = details.findViewById(R.id.commentPager);
        assertEquals(2, comments.getAdapter().getCount());
        // ViewPager pages are created only after idling, so the test waits for a child before
        // reading the first page.
        TestServer.idleUntil(() -> comments.getChildCount() > 0);
        View page = comments.getChildAt(0);
        // The comment date is printed as "dd MMM yyyy".
        assertEquals("Very smooth ride. 02 Mar 2024", text(page, R.id.commentTxt) + " " + text(page, R.id.dateTxt));

        back();
        click((ListView) inTab().findViewById(R.id.driversList), 1);
        TestServer.idleUntil(() -> text(inTab(), R.id.driverName).equals("Dmitri Ivanov"));
        // A driver without comments hides the whole comments block.
        assertEquals(View.GONE, inTab().findViewById(R.id.commentsLayout).getVisibility());
    }

    @Test
    public void excludeAndAddPreferredChangeTheListsAndReturn() {
        // Position 1 is the second driver of the first group.
        click(openGroup(R.id.allGroupsBtn, "", "Sydney North; Sydney South; Airport Specialists"), 1);
        loaded();
        inTab().findViewById(R.id.excludeBtn).performClick();
        loaded();
        // After the exclude reply, the details screen is gone and the drivers list is on top of
        // the tab again.
        assertNotNull(inTab().findViewById(R.id.driversList));
        back();
        // The excluded filter now returns two groups, because the newly excluded driver's group
        // has joined it.
        ListView excluded = openGroup(R.id.excludedBtn, "", "Sydney North; Sydney South");
        assertEquals("Dmitri Ivanov", rows(excluded, R.id.userNameTxt));

        click(excluded, 0);
        loaded();
        // Details opened from this list show in the menu's content container, read through
        // top(main); adding the driver to preferred closes them there.
        top(main).getView().findViewById(R.id.addPreferredBtn).performClick();
        loaded();
        assertNull(top(main));
        back();
        // The driver moved from excluded to preferred is listed after the one who was already
        // preferred.
        assertEquals("Carla Diaz; Dmitri Ivanov", rows(openGroup(R.id.preferredBtn, "", "Sydney North"), R.id.userNameTxt));
    }

    @Test
    public void unknownDriverToastsAndLeaves() {
        // The details screen is built by hand with an id the server does not know. The failed
        // request must show the generic toast, and the screen must remove itself.
        DriverDetailsFragment details = new DriverDetailsFragment();
        details.driverId = "999";
        main.addFragmentInTabs(details);
        shadowOf(Looper.getMainLooper()).idle();
        TestServer.idleUntil(() -> inTab() == null);
        assertEquals("Something went wrong, please try again later", ShadowToast.getTextOfLatestToast());
    }
}
