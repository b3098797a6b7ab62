package com.fenvorio.driver2v.activities;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvorio.driver2v.R;
import com.fenvorio.driver2v.TestServer;
import com.fenvorio.driver2v.fragments.DashboardFragment;
import com.fenvorio.driver2v.fragments.FutureHistoryFragment;
import com.fenvorio.driver2v.fragments.GpuDriversFragment;
import com.fenvorio.driver2v.fragments.Invoices;
import com.fenvorio.driver2v.fragments.LiveFragment;
import com.fenvorio.driver2v.fragments.MyProfileFragment;
import com.fenvorio.driver2v.fragments.OffloadFragment;
import com.fenvorio.driver2v.gcm.CommonUtilities;
import com.fenvorio.driver2v.gcm.GCMIntentService;
import com.fenvorio.driver2v.gcm.ServerUtilities;
import com.fenvorio.driver2v.helpers.AppHttpClient;
import com.fenvorio.driver2v.helpers.AppManager;
import com.fenvorio.driver2v.helpers.JsonParser;
import com.fenvorio.driver2v.preference.Preferences;
import com.theartofdev.edmodo.cropper.CropImage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static com.fenvorio.driver2v.activities.StartAndSignInTest.alertMessage;
import static com.fenvorio.driver2v.activities.StartAndSignInTest.nextActivity;
import static com.fenvorio.driver2v.activities.StartAndSignInTest.restart;
import static com.fenvorio.driver2v.activities.StartAndSignInTest.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 5: the main screen, its drawer and what reaches it from outside. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private static final String ANNA = "anna@driver.example";

    @Before
    public void setUp() {
        TestServer.start();
    }

    private static MainActivity startMain(String email, boolean offline) {
        signIn(email, email.substring(0, email.indexOf('@')) + "-pass");
        AppManager.getInstance().isOffline = offline;
        // Saved so the flag is in place before MainActivity is created and survives restart().
        AppManager.getInstance().save();
        return Robolectric.setupActivity(MainActivity.class);
    }

    private static View header(Activity main) {
        return ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0);
    }

    private static String headerName(Activity main) {
        return ((TextView) header(main).findViewById(R.id.fullNameTxt)).getText().toString();
    }

    @Test
    public void firstLoginLoadsTheDriverLaterStartsReadTheSavedState() {
        MainActivity main = startMain(ANNA, true);
        // Waits for both the header name and the cars key, since they arrive separately from the
        // server.
        TestServer.idleUntil(() -> headerName(main).equals("Anna Berg")
                && AppManager.getInstance().userData.has("cars"));
        assertNotNull(((ImageView) header(main).findViewById(R.id.userImg)).getDrawable());

        // After restart() the driver's data must come from what was saved, not from a new first
        // login.
        restart();
        assertFalse(AppManager.getInstance().isFirstLogin);
        assertEquals("Anna", JsonParser.getString(AppManager.getInstance().userInfo, "first_name"));
        MainActivity again = Robolectric.setupActivity(MainActivity.class);
        assertEquals("Anna Berg", headerName(again));
    }

    @Test
    public void fourTabsSwitchOnlyWhileOnline() {
        MainActivity main = startMain(ANNA, true);
        FragmentTabHost host = main.findViewById(android.R.id.tabhost);
        assertEquals(4, host.getTabWidget().getTabCount());
        // While offline, clicking the live tab leaves the dashboard selected.
        host.getTabWidget().getChildTabViewAt(MainActivity.LIVE_TAB).performClick();
        assertEquals(MainActivity.DASHBOARD_TAB, host.getCurrentTab());

        AppManager.getInstance().isOffline = false;
        Class<?>[] screens = {DashboardFragment.class, LiveFragment.class, OffloadFragment.class, GpuDriversFragment.class};
        // The tabs are walked backwards from the dashboard, so every click moves away from the tab
        // currently shown.
        for (int tab = screens.length - 1; tab >= 0; tab--) {
            host.getTabWidget().getChildTabViewAt(tab).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(tab, host.getCurrentTab());
            // Each tab must host its own fragment class under that tab's tag.
            assertTrue(screens[tab].isInstance(main.getSupportFragmentManager().findFragmentByTag(host.getCurrentTabTag())));
        }
    }

    @Test
    public void drawerScreensOpenOverTheTabsAndBackClosesThemOneByOne() {
        MainActivity main = startMain(ANNA, false);
        Menu menu = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        int[] items = {R.id.futureBookings, R.id.historyBookings, R.id.invoices, R.id.my_profile};
        Class<?>[] screens = {FutureHistoryFragment.class, FutureHistoryFragment.class, Invoices.class, MyProfileFragment.class};
        for (int i = 0; i < items.length; i++) {
            // Only the fragment now in the container is checked after each item.
            menu.performIdentifierAction(items[i], 0);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(screens[i].isInstance(main.getSupportFragmentManager().findFragmentById(R.id.menu_frag_content_container)));
        }

        Fragment fromMenu = main.getSupportFragmentManager().findFragmentById(R.id.menu_frag_content_container);
        // The header opens a new profile screen even while the menu's profile screen is showing.
        header(main).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment fromHeader = main.getSupportFragmentManager().findFragmentById(R.id.menu_frag_content_container);
        assertTrue(fromHeader instanceof MyProfileFragment && fromHeader != fromMenu);
        main.addFragment(new MyProfileFragment());
        shadowOf(Looper.getMainLooper()).idle();
        // Two back presses must empty the container, and only the third moves the task to the
        // back.
        main.onBackPressed();
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(main.getSupportFragmentManager().findFragmentById(R.id.menu_frag_content_container));
        assertFalse(shadowOf(main).isTaskMovedToBack());
        main.onBackPressed();
        assertTrue(shadowOf(main).isTaskMovedToBack());
    }

    @Test
    public void documentsDialogOpensThePortalUntilTheServerHasThem() {
        // The server still requires documents from this driver, so the dialog appears.
        MainActivity ben = startMain("ben@driver.example", true);
        String body = ben.getString(R.string.txt_doc_required_dialog_body);
        TestServer.idleUntil(() -> body.equals(alertMessage()));
        // Cancel opens the portal and leaves isDocRequired set.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnCancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent portal = shadowOf(ben).getNextStartedActivity();
        assertEquals("https://live.example/xml.php/", portal.getDataString());
        assertTrue(AppManager.getInstance().isDocRequired);

        // Signing in as Anna clears the flag, and restart() shows that the cleared flag was saved.
        startMain(ANNA, true);
        TestServer.idleUntil(() -> !AppManager.getInstance().isDocRequired);
        restart();
        assertFalse(AppManager.getInstance().isDocRequired);
    }

    @Test
    public void pushMessageShowsInTheNotificationDialog() {
        MainActivity main = startMain(ANNA, true);
        SharedPreferences prefs = main.getSharedPreferences(AppManager.sharedPrefName, Context.MODE_PRIVATE);
        // A true value marks an unread message, which the dialog's button must clear.
        prefs.edit().putBoolean("isNew", true).commit();
        // The payload is JSON, and only its message value is shown.
        CommonUtilities.displayMessage(main, "{\"message\":\"Pick-up moved to gate 3\"}");
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Pick-up moved to gate 3", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(prefs.getBoolean("isNew", true));
    }

    @Test
    public void pushedMessageReachesTheDialogAndTheAppsChannel() {
        MainActivity main = startMain(ANNA, true);
        Robolectric.buildService(GCMIntentService.class, new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("message", "{\"message\":\"Pick-up moved to gate 3\"}")).create().startCommand(0, 1);
        // The service passes the message on asynchronously, so idling continues until the dialog
        // appears.
        TestServer.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Pick-up moved to gate 3", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        Notification notification = shadowOf(main.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        // The channel id is the app's name, so renaming app_name changes it.
        assertEquals(main.getString(R.string.app_name), notification.getChannelId());
        assertEquals("Pick-up moved to gate 3", shadowOf(notification).getContentText().toString());
        // A pushed message stays unread until the dialog's button is pressed.
        assertTrue(main.getSharedPreferences(AppManager.sharedPrefName, Context.MODE_PRIVATE).getBoolean("isNew", false));
    }

    @Test
    public void instanceTokenIsRegisteredWithTheServer() {
        MainActivity main = startMain(ANNA, true);
        SharedPreferences gcm = main.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
        // onServer turns true only after the server has accepted the token.
        TestServer.idleUntil(() -> gcm.getBoolean("onServer", false));
        assertFalse(AppManager.getInstance().deviceToken.isEmpty());
    }

    @Test
    public void aRefusedRegistrationIsTriedFiveTimesWithGrowingPauses() throws InterruptedException {
        signIn(ANNA, "anna-pass");
        // The server refuses an empty token.
        ServerUtilities.register(RuntimeEnvironment.getApplication(), "");
        // This is looper time, which idleFor advances, so the test does not really wait 30 s.
        long start = SystemClock.uptimeMillis();
        TestServer.idleUntil(() -> {
            // Each poll advances the clock by 500 ms so the scheduled retries come due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return registrations() == 5;
        });
        // Four pauses between five attempts, doubling from 2 s, add up to 2+4+8+16 = 30 s.
        assertTrue(SystemClock.uptimeMillis() - start >= 2000 + 4000 + 8000 + 16000);
        // Gives background threads time to log; then five more minutes of looper time must show no
        // sixth attempt.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertEquals(5, registrations());
    }

    private static long registrations() {
        // Attempts are counted by their log line under the tag Rub.
        return ShadowLog.getLogsForTag("Rub").stream().filter(log -> log.msg.equals("Registering for notifications")).count();
    }

    @Test
    public void notLoggedInReplySignsTheDriverOut() {
        signIn(ANNA, "anna-pass");
        boolean[] elsewhere = {false};
        // Another driver signs in on this device, so the server no longer knows Anna here.
        AppHttpClient.getInstance().login("ben@driver.example", "ben-pass", (status, reply) -> elsewhere[0] = true);
        TestServer.idleUntil(() -> elsewhere[0]);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // MainActivity finishes itself once the server's reply says the driver is not logged in.
        TestServer.idleUntil(main::isFinishing);
        assertEquals("Driver is not logged in", ShadowToast.getTextOfLatestToast());
        assertEquals(SplashActivity.class.getName(), nextActivity(main));
        assertFalse(AppManager.getInstance().isLoggedIn);
    }

    @Test
    public void networkLossFadesTheBannerInAndItsReturnOut() {
        MainActivity main = startMain(ANNA, true);
        View banner = main.findViewById(R.id.txtNoInetConnection);
        // The banner starts fully transparent while the network is up.
        assertEquals(0f, banner.getAlpha(), 0f);

        shadowOf(main.getSystemService(ConnectivityManager.class)).setDefaultNetworkActive(false);
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Two seconds of looper time must be enough for the fade to reach full opacity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1f, banner.getAlpha(), 0f);

        shadowOf(main.getSystemService(ConnectivityManager.class)).setDefaultNetworkActive(true);
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(0f, banner.getAlpha(), 0f);
    }

    @Test
    public void cropResultIsSavedAndItsErrorToasted() {
        MainActivity main = startMain(ANNA, true);
        // A successful crop stores the result's URI string under the image key.
        main.onActivityResult(203, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///photos/crop.jpg")));
        assertEquals("file:///photos/crop.jpg", new Preferences(main).load("image"));

        Intent failed = new Intent().putExtra(CropImage.CROP_IMAGE_EXTRA_ERROR, new IllegalStateException("no space"));
        main.onActivityResult(203, CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, failed);
        assertEquals("Cropping failed: java.lang.IllegalStateException: no space", ShadowToast.getTextOfLatestToast());
        // A failed crop only shows a toast and leaves the saved image unchanged.
        assertEquals("file:///photos/crop.jpg", new Preferences(main).load("image"));
    }
}
