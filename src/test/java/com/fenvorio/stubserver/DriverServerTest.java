package com.fenvorio.stubserver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class DriverServerTest {

    private DriverServer server;
    private int status;

    @Before
    public void setUp() throws IOException {
        server = new DriverServer(0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** AppHttpClient's path. */
    private String app(String action, String form) throws IOException {
        return post("/xml.php/?daction=" + action, form);
    }

    /** SingletonRest's path. */
    private String rest(String action, String form) throws IOException {
        return post("/xml.php?daction=" + action, form);
    }

    private String post(String path, String form) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + path).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        status = c.getResponseCode();
        try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private void signIn(String email, String password, String udid) throws IOException {
        assertTrue(app("login", "email=" + email + "&password=" + password + "&udid=" + udid).startsWith("OK?"));
    }

    @Test
    public void loginSignsInTheDeviceOnlyWithTheRightCredentials() throws IOException {
        assertEquals("FAIL?wrong_credentials", app("login", "email=anna@driver.example&password=ben-pass&udid=d1"));
        assertEquals("FAIL?wrong_credentials", app("login", "email=nobody@driver.example&password=&udid=d1"));
        assertEquals("FAIL?driver_is_not_logged_in", app("check_essential", "did=17&udid=d1"));
        assertEquals("{\"success\":false,\"error\":\"Access Denied\"}", rest("profile_totals", "did=17&udid=d1"));

        assertEquals("OK?17", app("login", "email=anna@driver.example&password=anna-pass&udid=d1"));
        assertEquals("OK", app("check_essential", "did=17&udid=d1"));
        assertTrue(rest("profile_totals", "did=17&udid=d1").contains("\"success\":true"));
        assertEquals("FAIL?driver_is_not_logged_in", app("check_essential", "did=17&udid=d2"));

        // the same device signing in as Ben is no longer Anna's
        signIn("ben@driver.example", "ben-pass", "d1");
        assertEquals("OK?docs_required", app("check_essential", "did=18&udid=d1"));
        assertEquals("FAIL?driver_is_not_logged_in", app("check_essential", "did=17&udid=d1"));
    }

    @Test
    public void forgotPasswordAnswersAnErrorStatusForAnUnknownEmail() throws IOException {
        app("forgot_password", "email=ben@driver.example&json=1");
        assertEquals(200, status);
        app("forgot_password", "email=nobody@driver.example&json=1");
        assertEquals(404, status);
    }

    @Test
    public void goOnlineChecksDocumentsCarAndOnDemandThenGoOfflineClearsIt() throws IOException {
        signIn("ben@driver.example", "ben-pass", "d2");
        assertEquals("FAIL?docs_required", app("go_online", "did=18&udid=d2&car_id=181&on_demand=false"));

        signIn("anna@driver.example", "anna-pass", "d1");
        assertEquals("FAIL?unknown_car", app("go_online", "did=17&udid=d1&car_id=181&on_demand=false"));
        assertEquals("FAIL?on_demand_needs_time_and_suburb",
                app("go_online", "did=17&udid=d1&car_id=172&on_demand=true&on_demand_time=&suburb=Manly"));
        assertTrue(app("load_data", "driver_id=17&json=1").contains("\"online\":false"));

        assertEquals("OK", app("go_online", "did=17&udid=d1&car_id=172&on_demand=true&on_demand_time=05/03/2030 17:30&suburb=Manly"));
        String data = app("load_data", "driver_id=17&json=1");
        assertTrue(data, data.contains("\"car_id\":\"172\"") && data.contains("\"suburb\":\"Manly\""));

        assertEquals("OK?offline", app("go_online", "did=17&udid=d1"));
        assertTrue(app("load_data", "driver_id=17&json=1").contains("\"online\":false"));
    }

    @Test
    public void orderActionsMoveTheOrderOnlyFromTheStatesThatAllowThem() throws IOException {
        signIn("anna@driver.example", "anna-pass", "d1");
        assertEquals("FAIL?driver_is_not_logged_in", app("confirm_trip", "driver_id=18&order_id=507"));
        assertEquals("FAIL?order_not_found", app("order_info", "did=17&udid=d1&oid=515"));

        // 507: accepted (2) by Anna
        assertEquals("FAIL?wrong_order_state", app("begin_trip", "order_id=507"));
        assertEquals("FAIL?wrong_order_state", app("close_order", "order_id=507&driver_id=17"));
        assertEquals("OK", app("confirm_trip", "driver_id=17&order_id=507"));
        assertTrue(app("order_info", "did=17&udid=d1&oid=507").contains("\"order_state\":7"));
        assertEquals("FAIL?wrong_order_state", app("confirm_trip", "driver_id=17&order_id=507"));
        assertEquals("OK", app("on_site", "did=17&oid=507&udid=d1"));
        assertEquals("FAIL?wrong_order_state", app("on_site", "did=17&oid=507&udid=d1"));
        assertEquals("OK", app("begin_trip", "order_id=507"));
        assertEquals("FAIL?wrong_order_state", app("cancel_order", "order_id=507&reason=x&driver_id=17"));
        assertEquals("{\"signboard\":\"SAM REID\"}", app("get_signboard", "driver_id=17&order_id=507"));
        assertEquals("OK", app("close_order", "order_id=507&driver_id=17"));
        assertTrue(app("load_latest_history", "driver_id=17").contains("\"id\":507,"));
        assertFalse(app("live_orders", "driver_id=17&json=1").contains("\"id\":507,"));

        // 508: confirmed, waits for reconfirmation before it can begin
        assertEquals("FAIL?wrong_order_state", app("begin_trip", "order_id=508"));
        assertEquals("OK", app("reconfirm_order", "did=17&oid=508&udid=d1"));
        assertEquals("FAIL?wrong_order_state", app("reconfirm_order", "did=17&oid=508&udid=d1"));
        assertEquals("OK", app("cancel_order", "order_id=508&reason=ill&driver_id=17"));
        assertTrue(app("order_info", "did=17&udid=d1&oid=508").contains("\"order_state\":3"));

        // Ben's order and an order that is not Anna's to take
        assertEquals("FAIL?wrong_order_state", app("cancel_order", "order_id=515&reason=x&driver_id=17"));
        assertEquals("FAIL?wrong_order_state", app("confirm_trip", "driver_id=17&order_id=503"));

        // a refused order is no longer offered to Anna
        assertEquals("OK", app("refuse_order", "order_id=502&reason=far&driver_id=17"));
        assertFalse(app("live_orders", "driver_id=17&json=1").contains("\"id\":502,"));
        assertEquals("FAIL?wrong_order_state", app("confirm_trip", "driver_id=17&order_id=502"));
    }

    @Test
    public void excludeAndAddMoveADriverBetweenTheLists() throws IOException {
        signIn("anna@driver.example", "anna-pass", "d1");
        String me = "did=17&udid=d1&json=1";
        assertEquals("[{\"id\":1,\"title\":\"Sydney North\"}]", app("drivernetwork_groups", me + "&have_preferred=1"));

        assertEquals("OK", app("drivernetwork_exclude", me + "&target_did=21"));
        assertEquals("[]", app("drivernetwork_groups", me + "&have_preferred=1"));
        String excluded = app("drivernetwork_gpu", me + "&term=&group_id=&have_excluded=1");
        assertTrue(excluded, excluded.contains("\"did\":21,") && excluded.contains("\"did\":23,"));

        assertEquals("OK", app("drivernetwork_add", me + "&target_did=23"));
        assertFalse(app("drivernetwork_gpu", me + "&term=&group_id=&have_excluded=1").contains("\"did\":23,"));
        assertTrue(app("drivernetwork_driverinfo", me + "&search_did=23").contains("\"is_preferred\":1"));
        assertEquals("FAIL?driver_not_found", app("drivernetwork_add", me + "&target_did=17"));
    }

    @Test
    public void deviceAddRegistersATokenOfASignedInDriver() throws IOException {
        assertEquals("FAIL?driver_is_not_logged_in", app("device_add", "did=18&token=t1&type=1&json=1"));
        signIn("ben@driver.example", "ben-pass", "d2");
        assertEquals("FAIL?no_token", app("device_add", "did=18&token=&type=1&json=1"));
        assertEquals("DEVICE_ADDED", app("device_add", "did=18&token=t1&type=1&json=1"));
    }
}
