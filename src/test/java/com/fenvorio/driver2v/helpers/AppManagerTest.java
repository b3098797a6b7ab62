/*
 * Checks AppManager's saved state across a simulated restart, its live-data poll and the REST
 * client after sign-in. setUp starts TestServer before each test. The poll test signs in, listens
 * for the reloadLiveData broadcast through LocalBroadcastManager, and drives further polls by
 * advancing Robolectric's main looper. The singleton is fetched again after restart() because the
 * earlier reference no longer reflects the reloaded state.
 */
package com.fenvorio.driver2v.helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.fenvorio.driver2v.InputData;
import com.fenvorio.driver2v.TestServer;
import com.fenvorio.driver2v.model.UserData;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static com.fenvorio.driver2v.activities.StartAndSignInTest.restart;
import static com.fenvorio.driver2v.activities.StartAndSignInTest.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the start and main screen rest on: the saved state, the live poll, the REST fields. */
@RunWith(RobolectricTestRunner.class)
public class AppManagerTest {

    @Before
    public void setUp() {
        TestServer.start();
    }

    @Test
    public void newInstallStartsSignedOutAndTheStateSurvivesARestart() throws Exception {
        AppManager m = AppManager.getInstance();
        assertFalse(m.isLoggedIn);
        // A fresh install is expected to be offline, on its first login, and to require documents.
        assertTrue(m.isOffline && m.isFirstLogin && m.isDocRequired);
        // The device id must be non-empty here, and the same value must come back after the
        // restart below.
        String udid = m.getUdId();
        assertFalse(udid.isEmpty());

        m.userId = "17";
        m.isLoggedIn = true;
        m.isOffline = false;
        m.onlineText = "Available for pre-bookings";
        m.onlineDate = new Date(1700000000000L);
        m.userInfo = new JSONObject().put("first_name", "Anna");
        // save() must persist every field set above, so the instance returned after restart() can
        // be compared field by field.
        m.save();
        restart();
        m = AppManager.getInstance();
        assertEquals("17", m.userId);
        // isFirstLogin was never changed, so it keeps its default of true after the restart.
        assertTrue(m.isLoggedIn && !m.isOffline && m.isFirstLogin);
        assertEquals("Available for pre-bookings", m.onlineText);
        // The date is compared by getTime, so it must survive the round trip to the millisecond.
        assertEquals(1700000000000L, m.onlineDate.getTime());
        assertEquals("Anna", m.userInfo.getString("first_name"));
        assertEquals(udid, m.getUdId());
    }

    @Test
    public void livePollFillsTheListsCountsNewAndPreferredAndStopsAtSignOut() throws Exception {
        signIn("anna@driver.example", "anna-pass");
        List<Integer> posts = new ArrayList<>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The diff is read when each broadcast arrives, so posts holds one diff per
                // completed poll.
                posts.add(AppManager.getInstance().diff);
            }
        }, new IntentFilter(AppManager.reloadLiveData));
        AppManager m = AppManager.getInstance();
        m.reloadLiveData();
        TestServer.idleUntil(() -> posts.size() == 1);
        assertEquals(2, m.availableList.size());
        assertEquals(2, m.offloadList.size());
        assertEquals(3, m.currentList.size());
        // The first poll expects a diff of 7, which matches 2 + 2 + 3 entries across the three
        // lists; the second poll below expects 0 for the same data.
        assertEquals(7, (int) posts.get(0));
        assertEquals(2, m.myPriorityCount);

        // Advancing the looper by 10 seconds must trigger the next poll, so the poll interval is
        // at most that long.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        TestServer.idleUntil(() -> posts.size() == 2);
        assertEquals(0, (int) posts.get(1));

        m.isLoggedIn = false;
        // With isLoggedIn false, another 10 seconds, a real 500 ms sleep and a final idle give any
        // late reply time to post; posts must stay at 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, posts.size());
    }

    @Test
    public void restCallsCarryTheSignedInDevice() throws Exception {
        signIn("anna@driver.example", "anna-pass");
        // The call runs synchronously right after signIn, and only the first name of the returned
        // user is checked.
        UserData me = SingletonRest.getInstance().getUserInfo(new InputData().data()).execute().body();
        assertEquals("Anna", me.getFirstName());
    }
}
