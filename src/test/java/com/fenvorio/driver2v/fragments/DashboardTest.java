/*
 * Robolectric tests drive the main screen against the local test server, using signed-in drivers,
 * clicks, and a main looper that is idled until replies show on screen or in AppManager. The
 * helpers startMain, text, idleFor and pollUntil are shared with the live-bookings tests. The
 * tests cover the offline dashboard and the go-online form, which keeps one mode and checks its
 * fields in order. They also run a full online-then-offline round trip, compared with what the
 * server stored. The last test checks that the map marker follows the location service.
 */
package com.fenvorio.driver2v.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenvorio.driver2v.MyLocationService;
import com.fenvorio.driver2v.R;
import com.fenvorio.driver2v.TestServer;
import com.fenvorio.driver2v.activities.MainActivity;
import com.fenvorio.driver2v.helpers.AppHttpClient;
import com.fenvorio.driver2v.helpers.AppManager;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlaceAutocomplete;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static com.fenvorio.driver2v.activities.StartAndSignInTest.alertMessage;
import static com.fenvorio.driver2v.activities.StartAndSignInTest.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 6: going online and offline from the dashboard, the location and the map. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    @Before
    public void setUp() {
        // Runs before every test, ahead of any sign-in, because startMain and the other helpers
        // send their requests to this server.
        TestServer.start();
    }

    /** The main screen of a signed-in driver, once the first-login data and the first live poll are in. */
    static MainActivity startMain(String email, boolean offline) {
        // The password is built from the part of the mail before '@', so a mail such as
        // driver@host signs in with "driver-pass".
        signIn(email, email.substring(0, email.indexOf('@')) + "-pass");
        // The flag is set and saved before the activity is built, so MainActivity starts with the
        // chosen online or offline state already in place.
        AppManager.getInstance().isOffline = offline;
        AppManager.getInstance().save();
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // Waits for two separate replies: the first-login data that adds "cars" to userData, and
        // the first live poll that fills availableList. Returning earlier would let tests read an
        // empty car spinner or Live list.
        TestServer.idleUntil(() -> AppManager.getInstance().userData.has("cars") && !AppManager.getInstance().availableList.isEmpty());
        return main;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void idleFor(int seconds) {
        // Advances the main looper clock by the given seconds and runs every task posted in that
        // span, so timers fire without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Lets the live poll's 10 s pass, then idles until its reply shows. */
    static void pollUntil(BooleanSupplier condition) {
        // Idling less than the poll interval may leave the next poll unsent, and the condition
        // would then wait on a reply that was never asked for.
        idleFor(10);
        TestServer.idleUntil(condition);
    }

    /** The driver's online settings as the server keeps them (load_data's "online"). */
    private static String serverOnline() throws Exception {
        // A one-slot array lets the callback lambda store the reply body, since a lambda may only
        // capture effectively final locals; null means no reply yet.
        String[] data = new String[1];
        AppHttpClient.getInstance().getUserData((code, body) -> data[0] = body);
        TestServer.idleUntil(() -> data[0] != null);
        // get(...).toString() gives the value as text whether it is an object or a plain boolean,
        // so callers can compare "false" or parse the object form.
        return new JSONObject(data[0]).get("online").toString();
    }

    private static MainActivity openForm() {
        MainActivity main = startMain("anna@driver.example", true);
        // This wait matters because the first test shows that while isDocRequired is set, the
        // toggle does not open the go-online form.
        TestServer.idleUntil(() -> !AppManager.getInstance().isDocRequired);
        main.findViewById(R.id.goOnlineOfflineBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    @Test
    public void offlineDashboardOffersGoOnlineAndTheToggleWaitsForTheDocuments() {
        MainActivity main = startMain("ben@driver.example", true);
        // Waits until alertMessage reports something, so the checks below run after the screen has
        // reacted to this driver's data.
        TestServer.idleUntil(() -> alertMessage() != null);
        assertEquals("You are offline", text(main, R.id.onlineTxt));
        assertEquals("Go online", text(main, R.id.goOnlineOfflineBtn));

        main.findViewById(R.id.goOnlineOfflineBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With documents still required, the click leaves isDocRequired set and no form opens, so
        // goOnlineBtn does not exist.
        assertTrue(AppManager.getInstance().isDocRequired);
        assertNull(main.findViewById(R.id.goOnlineBtn));
    }

    @Test
    public void formKeepsOneModeListsTheCarsAndOnDemandNeedsTimeAndAddress() {
        MainActivity main = openForm();
        View preBook = main.findViewById(R.id.preBookAvailableBtn);
        View onDemand = main.findViewById(R.id.onDemandAvailableBtn);
        // The form opens in pre-book mode, and the two buttons are never both selected or both
        // clear. In this sequence each on-demand click flips the mode, while pre-book clicks leave
        // it unchanged.
        assertTrue(preBook.isSelected() && !onDemand.isSelected());
        preBook.performClick();
        assertTrue(preBook.isSelected());
        onDemand.performClick();
        preBook.performClick();
        assertTrue(!preBook.isSelected() && onDemand.isSelected());
        onDemand.performClick();
        assertTrue(preBook.isSelected() && !onDemand.isSelected());

        Spinner cars = main.findViewById(R.id.carSpinner);
        // The spinner holds the cars from the userData "cars" entry that startMain waited for, in
        // the server's order.
        assertEquals(2, cars.getCount());
        assertEquals("Toyota Camry", cars.getItemAtPosition(0));
        assertEquals("Mercedes E-Class", cars.getItemAtPosition(1));

        onDemand.performClick();
        main.findViewById(R.id.goOnlineBtn).performClick();
        // Validation runs in order: the time is checked before the address, and isOffline stays
        // true while either one is missing.
        assertEquals("Choose time", ShadowToast.getTextOfLatestToast());
        ((TextView) main.findViewById(R.id.chooseTimeBtn)).setText("05/01/2030 10:00");
        // Writing the button text directly is enough to pass the time check without going through
        // the picker.
        main.findViewById(R.id.goOnlineBtn).performClick();
        assertEquals("Choose address", ShadowToast.getTextOfLatestToast());
        assertTrue(AppManager.getInstance().isOffline);

        // This click switches back to pre-book, which needs neither a time nor an address, so the
        // request goes out and the driver ends up online.
        onDemand.performClick();
        main.findViewById(R.id.goOnlineBtn).performClick();
        TestServer.idleUntil(() -> !AppManager.getInstance().isOffline);
        assertEquals("Available for pre-bookings", text(main, R.id.onlineTxt));
    }

    @Test
    public void aReplyForAFormAlreadyClosedOnlyClosesTheProgressDialog() {
        MainActivity main = openForm();
        // The progress dialog is captured right after the click. The form is then removed before
        // the reply is handled, so the late reply can only close the dialog. idleUntil returning
        // at all is the assertion here.
        main.findViewById(R.id.goOnlineBtn).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        StatisticsBookingsTest.leave(main, GoOnlineFragment.class);
        TestServer.idleUntil(() -> !progress.isShowing());
    }

    @Test
    public void onDemandWithPickedTimeAndPlaceGoesOnlineThenOffline() throws Exception {
        MainActivity main = openForm();
        main.findViewById(R.id.onDemandAvailableBtn).performClick();
        main.findViewById(R.id.chooseTimeBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The date picker lives in the platform fragment manager under the library's tag. The
        // month argument is zero-based, as in java.util.Calendar.
        DatePickerDialog date = (DatePickerDialog) main.getFragmentManager().findFragmentByTag("Datepickerdialog");
        date.onDayOfMonthSelected(2030, 0, 5);
        date.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TimePickerDialog time = (TimePickerDialog) main.getFragmentManager().findFragmentByTag("TimePickerDialog");
        // The time dialog is accepted at its default time, so the minutes are unknown and only the
        // pattern is asserted.
        time.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.ok).performClick();
        String chosen = text(main, R.id.chooseTimeBtn);
        assertTrue(chosen, chosen.matches("05/01/2030 \\d\\d:\\d\\d"));

        main.findViewById(R.id.addressTxt).performClick();
        // The address view starts the place picker for a result, and the test answers it with a
        // Place it builds itself instead of a real search.
        ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(PlaceAutocomplete.ACTION_PICK_PLACE, picker.intent.getAction());
        Place place = new Place("Opera House", "Bennelong Point, Sydney", new LatLng(-33.8568, 151.2153));
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, PlaceAutocomplete.newResult(place));
        assertEquals("Bennelong Point, Sydney", text(main, R.id.addressTxt));

        main.findViewById(R.id.goOnlineBtn).performClick();
        TestServer.idleUntil(() -> !AppManager.getInstance().isOffline);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(main.findViewById(R.id.goOnlineBtn));
        // substring(11) drops the 11-character "dd/MM/yyyy " prefix, so the status shows only the
        // HH:mm part.
        assertEquals("Available on demand until " + chosen.substring(11) + " at Bennelong Point, Sydney", text(main, R.id.onlineTxt));
        assertEquals("Go offline", text(main, R.id.goOnlineOfflineBtn));
        // Checked against the server's own record: on_demand and the picked place's latitude must
        // have reached the server, not only the screen.
        JSONObject online = new JSONObject(serverOnline());
        assertEquals("true", online.getString("on_demand"));
        assertEquals("-33.8568", online.getString("suburb_lat"));

        main.findViewById(R.id.goOnlineOfflineBtn).performClick();
        TestServer.idleUntil(() -> text(main, R.id.onlineTxt).equals("You are offline"));
        assertTrue(AppManager.getInstance().isOffline);
        assertEquals("Go online", text(main, R.id.goOnlineOfflineBtn));
        // Going offline stores a plain false under "online" instead of an object, which is why
        // serverOnline returns the value as text.
        assertEquals("false", serverOnline());
    }

    @Test
    public void theCarMarkerStandsAtTheLocationTheServiceFollows() {
        // Both location permissions are granted before the activity is built, so the dashboard can
        // use location from its setup onward.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity main = startMain("anna@driver.example", true);
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) main.getSupportFragmentManager().findFragmentById(R.id.mapDashboard)).getMapAsync(m -> map[0] = m);
        idleFor(2);
        assertTrue(map[0].getMarkers().isEmpty());

        // Starting the service is what feeds positions to the map. Its foreground notification
        // must use the "Driver2V" channel.
        MyLocationService service = Robolectric.buildService(MyLocationService.class).create().startCommand(0, 1).get();
        assertEquals("Driver2V", shadowOf(service).getLastForegroundNotification().getChannelId());
        LocationManager locations = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        // A fix injected through the shadow LocationManager must move both the single marker and
        // the camera target to that point.
        shadowOf(locations).simulateLocation(location(-33.8688, 151.2093));
        idleFor(1);
        assertEquals(new LatLng(-33.8688, 151.2093), map[0].getMarkers().get(0).getPosition());
        assertEquals(new LatLng(-33.8688, 151.2093), map[0].getCameraPosition().target);

        // Refreshing the location must reuse the existing marker instead of adding a second one.
        main.findViewById(R.id.refreshLocationBtn).performClick();
        idleFor(1);
        assertEquals(1, map[0].getMarkers().size());

        // Five seconds pass before the second fix. Afterwards there is still one marker, and it
        // now sits at the new point.
        idleFor(5);
        shadowOf(locations).simulateLocation(location(-33.9399, 151.1753));
        idleFor(1);
        assertEquals(1, map[0].getMarkers().size());
        assertEquals(new LatLng(-33.9399, 151.1753), map[0].getMarkers().get(0).getPosition());
    }

    /**
     * Builds a GPS fix stamped with both the wall clock and the elapsed-realtime clock, so it
     * carries the times the platform location APIs expect of a complete fix.
     */
    private static Location location(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }
}
