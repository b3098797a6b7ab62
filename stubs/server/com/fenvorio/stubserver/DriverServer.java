/*
 * Stand-in for the driver service (xml.php?daction=...) that AppHttpClient and SingletonRest talk
 * to, which can't be had here. It keeps its own state, loaded from driver-seed.json (stubs/data),
 * and computes every answer from that state and the request.
 *
 * AppHttpClient posts to /xml.php/ and reads text or JSON; SingletonRest posts to /xml.php and reads
 * JSON with "success" and "error". A request whose did (or driver_id) and udid are not a signed-in
 * device gets "FAIL?driver_is_not_logged_in" on the first path and {"success":false,"error":
 * "Access Denied"} on the second; without a udid the driver must be signed in on some device.
 *
 * Replies (AppHttpClient):
 *   login: "OK?<did>" | "FAIL?wrong_credentials" (signs in the pair did, udid)
 *   forgot_password: 200 "OK?reminder_sent" | 404 "FAIL?email_not_found"
 *   check_essential: "OK?docs_required" | "OK"
 *   load_data: {did, first_name, last_name, email, docs_required, online (its settings or false),
 *     cars: [{id, etitle, title, dc_year, imgs}]}
 *   profile, profile_image: {did, first_name, last_name, email, mobile, ..., profileimg (a path),
 *     profileimg_thumb (an address on this server)}; target_did picks another driver
 *   go_online: "OK" | "FAIL?docs_required" | "FAIL?unknown_car" | "FAIL?on_demand_needs_time_and_suburb";
 *     without car_id it goes offline: "OK?offline"
 *   drivernetwork_groups: [{id, title}], with have_preferred / have_excluded only the groups that
 *     hold such a driver
 *   drivernetwork_gpu: [{did, first_name, last_name, gpu_rating_val, orders_complete, cartitles,
 *     image, carimage}] ("false" for no image), filtered by term, group_id and the two flags
 *   drivernetwork_driverinfo: the same plus views_text, cars [{id, dc_name, dc_year, imgs}],
 *     comments [{comments, postdate}], is_preferred, is_excluded | 404 "FAIL?driver_not_found"
 *   drivernetwork_exclude, drivernetwork_add: "OK" | "FAIL?driver_not_found"
 *   live_orders: {available: [order], offload: [order], current: [order]}
 *   order_info: order (one the driver holds, offloaded, may take or refused) | "FAIL?order_not_found"
 *   get_latest_future_trips: {future_trip: [order]}; load_latest_history, offload_future: [order]
 *   confirm_trip (1 available or 2 held -> 7), reconfirm_order (7 with reconfirm -> reconfirm 0),
 *   on_site (7 -> on_site 1), begin_trip (7, reconfirmed -> 8), close_order (8 -> 6),
 *   cancel_order (2 or 7 -> 3), refuse_order (1 available or 2 held -> 1, not offered again):
 *     "OK" | "FAIL?wrong_order_state" | "FAIL?order_not_found"
 *   get_signboard (2, 7 or 8 held): {signboard} | "FAIL?wrong_order_state"
 *   device_add: "DEVICE_ADDED" | "FAIL?no_token"
 *   order: {id, customer, city_title, city_title_dest, ordertime (s), pay, order_state,
 *     referral_status, preferred_status (1: preferred for the asking driver), reconfirm_status,
 *     on_site, cartype_image}
 * Replies (SingletonRest), each with success (and error when false): profile_totals {ref_code,
 * totals, totals_best}, invoices {invoices: [{invno, idate, orders, amount, pdf}] newest first},
 * get_country_codes {country_codes}, get_ref_code {ref_code}, referral_send_sms (phone),
 * referral_send_email (email), update_profile (profile fields), upload_profile_img (multipart file).
 * book (the customers' side, which the app doesn't call; for tests): customer, from, to, hours (from
 * now), pay, car, pref (a did or none), each with a default, make a new open order: {id}.
 * GET /img/... answers a small PNG.
 */
package com.fenvorio.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public class DriverServer {

    private static final String[] PROFILE = {"first_name", "last_name", "email", "mobile", "mobile_country_code",
            "street", "street_no", "suburb", "postcode", "licence", "ABN"};
    private static final String WRONG_STATE = "FAIL?wrong_order_state";

    private final HttpServer server;
    private JSONObject state;
    private JSONArray drivers;
    private JSONArray orders;
    private int status;

    public static void main(String[] args) throws IOException {
        DriverServer server = new DriverServer(URI.create(args[0]).getPort());
        System.out.println("Driver service stand-in listening on http://127.0.0.1:" + server.port() + "/xml.php");
    }

    public DriverServer(int port) throws IOException {
        reset();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Reloads the seed; order times are set relative to now. */
    public synchronized void reset() {
        try (InputStream in = DriverServer.class.getResourceAsStream("/driver-seed.json")) {
            state = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            drivers = state.getJSONArray("drivers");
            orders = state.getJSONArray("orders");
            long now = Instant.now().getEpochSecond() / 60 * 60;
            for (JSONObject d : list(drivers)) {
                for (String key : new String[]{"cars", "preferred", "excluded", "devices", "tokens", "comments", "invoices", "referrals"}) {
                    d.put(key, d.optJSONArray(key) == null ? new JSONArray() : d.getJSONArray(key));
                }
            }
            for (JSONObject o : list(orders)) {
                o.put("ordertime", now + o.getLong("hours") * 3600).put("refused", new JSONArray());
            }
        } catch (Exception e) {
            throw new IllegalStateException("driver-seed.json", e);
        }
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        byte[] body;
        String type = "text/plain; charset=utf-8";
        String path = ex.getRequestURI().getPath();
        try {
            status = 200;
            Object reply;
            if (path.startsWith("/img/")) {
                type = "image/png";
                reply = image(path);
            } else if (path.equals("/xml.php") || path.equals("/xml.php/")) {
                String host = ex.getRequestHeaders().getFirst("Host");
                reply = answer(params(ex), path.equals("/xml.php"), "http://" + host + "/");
            } else {
                status = 404;
                reply = "FAIL?not_found";
            }
            if (reply instanceof JSONObject || reply instanceof JSONArray) {
                type = "application/json; charset=utf-8";
            }
            body = reply instanceof byte[] ? (byte[]) reply : reply.toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    /** The query's and the form body's fields; a multipart body's file name comes as "filename". */
    private Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        String form = type.startsWith("multipart/") ? "" : new String(body.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
        for (String pair : (Objects.toString(ex.getRequestURI().getRawQuery(), "") + "&" + form).split("&")) {
            String[] kv = pair.split("=", 2);
            if (!kv[0].isEmpty()) {
                p.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        Matcher m = Pattern.compile("filename=\"([^\"]+)\"").matcher(body);
        if (m.find()) {
            p.put("filename", m.group(1));
        }
        return p;
    }

    private Object answer(Map<String, String> p, boolean rest, String base) throws Exception {
        String action = String.valueOf(p.get("daction"));
        if (action.equals("login")) {
            JSONObject d = find(drivers, "email", p.get("email"));
            if (d == null || empty(p.get("password")) || !d.optString("password").equals(p.get("password"))) {
                return "FAIL?wrong_credentials";
            }
            String udid = p.getOrDefault("udid", "");
            for (JSONObject other : list(drivers)) {
                remove(other.getJSONArray("devices"), udid);
            }
            d.getJSONArray("devices").put(udid);
            return "OK?" + d.getInt("did");
        }
        if (action.equals("forgot_password")) {
            if (empty(p.get("email")) || find(drivers, "email", p.get("email")) == null) {
                status = 404;
                return "FAIL?email_not_found";
            }
            return "OK?reminder_sent";
        }
        if (action.equals("book")) {
            int id = 0;
            for (JSONObject o : list(orders)) {
                id = Math.max(id, o.getInt("id"));
            }
            JSONObject o = new JSONObject().put("customer", p.getOrDefault("customer", "Guest")).put("from", p.getOrDefault("from", "Sydney"))
                    .put("to", p.getOrDefault("to", "Sydney Airport")).put("pay", p.getOrDefault("pay", "50.00"))
                    .put("car", p.getOrDefault("car", "sedan")).put("id", id + 1).put("state", 1)
                    .put("pref", p.containsKey("pref") ? Integer.parseInt(p.get("pref")) : 0).put("refused", new JSONArray())
                    .put("ordertime", Instant.now().getEpochSecond() / 60 * 60 + Long.parseLong(p.getOrDefault("hours", "1")) * 3600);
            orders.put(o);
            return new JSONObject().put("id", id + 1);
        }
        JSONObject me = find(drivers, "did", p.containsKey("did") ? p.get("did") : p.get("driver_id"));
        JSONObject order = find(orders, "id", p.containsKey("oid") ? p.get("oid") : p.get("order_id"));
        if (!action.equals("begin_trip") && (me == null
                || (p.containsKey("udid") ? !has(me.getJSONArray("devices"), p.get("udid")) : me.getJSONArray("devices").length() == 0))) {
            return rest ? fail("Access Denied") : "FAIL?driver_is_not_logged_in";
        }
        int myId = me == null ? -1 : me.getInt("did");
        switch (action) {
            case "check_essential":
                return me.optBoolean("docs_required") ? "OK?docs_required" : "OK";
            case "load_data":
                return copy(me, "did", "first_name", "last_name", "email", "docs_required", "cars")
                        .put("online", me.has("online") ? me.get("online") : false);
            case "profile":
            case "profile_image":
                JSONObject target = empty(p.get("target_did")) ? me : find(drivers, "did", p.get("target_did"));
                if (target == null) {
                    status = 404;
                    return rest ? fail("Driver not found") : "FAIL?driver_not_found";
                }
                return copy(target, PROFILE).put("did", target.getInt("did"))
                        .put("profileimg", target.optString("image")).put("profileimg_thumb", base + target.optString("image"));
            case "go_online":
                if (!p.containsKey("car_id")) {
                    me.remove("online");
                    return "OK?offline";
                }
                if (me.optBoolean("docs_required")) {
                    return "FAIL?docs_required";
                }
                if (find(me.getJSONArray("cars"), "id", p.get("car_id")) == null) {
                    return "FAIL?unknown_car";
                }
                if ("true".equals(p.get("on_demand")) && (empty(p.get("on_demand_time")) || empty(p.get("suburb")))) {
                    return "FAIL?on_demand_needs_time_and_suburb";
                }
                me.put("online", copy(new JSONObject(p), "car_id", "on_demand", "on_demand_time", "suburb", "suburb_lat", "suburb_lng"));
                return "OK";
            case "drivernetwork_groups":
                JSONArray groups = new JSONArray();
                for (JSONObject g : list(state.getJSONArray("groups"))) {
                    for (JSONObject d : list(drivers)) {
                        if (d.getInt("group") == g.getInt("id") && d != me && inList(me, p, d)) {
                            groups.put(g);
                            break;
                        }
                    }
                }
                return groups;
            case "drivernetwork_gpu":
                JSONArray found = new JSONArray();
                String term = String.valueOf(p.get("term")).toLowerCase(Locale.ROOT);
                for (JSONObject d : list(drivers)) {
                    JSONObject item = driverItem(d);
                    String text = (d.optString("first_name") + " " + d.optString("last_name") + " " + item.get("cartitles")).toLowerCase(Locale.ROOT);
                    if (d != me && inList(me, p, d) && (empty(p.get("group_id")) || p.get("group_id").equals(d.optString("group")))
                            && (empty(p.get("term")) || text.contains(term))) {
                        found.put(item);
                    }
                }
                return found;
            case "drivernetwork_driverinfo":
                JSONObject d = find(drivers, "did", p.get("search_did"));
                if (d == null) {
                    status = 404;
                    return "FAIL?driver_not_found";
                }
                JSONArray cars = new JSONArray();
                for (JSONObject car : list(d.getJSONArray("cars"))) {
                    cars.put(copy(car, "id", "dc_year", "imgs").put("dc_name", car.getString("etitle") + " " + car.getString("title")));
                }
                return driverItem(d).put("views_text", d.optString("about")).put("cars", cars).put("comments", d.get("comments"))
                        .put("is_preferred", has(me.getJSONArray("preferred"), d.get("did")) ? 1 : 0)
                        .put("is_excluded", has(me.getJSONArray("excluded"), d.get("did")) ? 1 : 0);
            case "drivernetwork_exclude":
            case "drivernetwork_add":
                JSONObject other = find(drivers, "did", p.get("target_did"));
                if (other == null || other == me) {
                    return "FAIL?driver_not_found";
                }
                boolean exclude = action.equals("drivernetwork_exclude");
                remove(me.getJSONArray(exclude ? "preferred" : "excluded"), other.get("did"));
                JSONArray to = me.getJSONArray(exclude ? "excluded" : "preferred");
                if (!has(to, other.get("did"))) {
                    to.put(other.getInt("did"));
                }
                return "OK";
            case "live_orders":
                return new JSONObject().put("available", orders(me, "available", base)).put("offload", orders(me, "offload", base))
                        .put("current", orders(me, "current", base));
            case "order_info":
                if (order == null || !(is("current", order, me) || is("offload", order, me) || is("available", order, me)
                        || is("history", order, me) || is("offload_history", order, me) || has(order.getJSONArray("refused"), myId))) {
                    return "FAIL?order_not_found";
                }
                return orderItem(order, myId, base);
            case "get_latest_future_trips":
                return new JSONObject().put("future_trip", orders(me, "future", base));
            case "load_latest_history":
                return orders(me, "history", base);
            case "offload_future":
                return orders(me, "1".equals(p.get("history")) ? "offload_history" : "offload_future", base);
            case "confirm_trip":
            case "reconfirm_order":
            case "on_site":
            case "begin_trip":
            case "close_order":
            case "cancel_order":
            case "refuse_order":
            case "get_signboard":
                return orderAction(action, order, me, p.get("reason"));
            case "device_add":
                if (empty(p.get("token"))) {
                    return "FAIL?no_token";
                }
                if (!has(me.getJSONArray("tokens"), p.get("token"))) {
                    me.getJSONArray("tokens").put(p.get("token"));
                }
                return "DEVICE_ADDED";
            case "profile_totals":
                JSONObject best = me;
                for (JSONObject candidate : list(drivers)) {
                    if (earnings(candidate) > earnings(best)) {
                        best = candidate;
                    }
                }
                return ok().put("ref_code", me.optString("ref_code")).put("totals", totals(me)).put("totals_best", totals(best));
            case "invoices":
                List<JSONObject> invoices = list(me.getJSONArray("invoices"));
                invoices.sort(Comparator.comparing((JSONObject i) -> i.optString("idate")).reversed());
                return ok().put("invoices", new JSONArray(invoices));
            case "get_country_codes":
                return ok().put("country_codes", state.get("country_codes"));
            case "get_ref_code":
                return ok().put("ref_code", me.optString("ref_code"));
            case "referral_send_sms":
            case "referral_send_email":
                boolean sms = action.equals("referral_send_sms");
                String address = String.valueOf(p.get(sms ? "phone" : "email"));
                if (!address.matches(sms ? "\\+?[0-9 ]{6,}" : "[^@\\s]+@[^@\\s]+")) {
                    return fail(sms ? "Invalid phone number" : "Invalid email");
                }
                me.getJSONArray("referrals").put(address);
                return ok();
            case "update_profile":
                JSONObject holder = find(drivers, "email", p.get("email"));
                if (holder != null && holder != me) {
                    return fail("Email already in use");
                }
                for (String key : PROFILE) {
                    if (p.containsKey(key)) {
                        me.put(key, p.get(key));
                    }
                }
                return ok();
            case "upload_profile_img":
                if (empty(p.get("filename"))) {
                    return fail("No image");
                }
                me.put("image", "img/drivers/" + myId + "/" + p.get("filename"));
                return ok();
            default:
                status = 404;
                return rest ? fail("Unknown action") : "FAIL?unknown_action";
        }
    }

    private Object orderAction(String action, JSONObject o, JSONObject me, String reason) throws Exception {
        if (o == null) {
            return "FAIL?order_not_found";
        }
        int st = o.getInt("state");
        boolean mine = me != null && o.optInt("did") == me.getInt("did");
        boolean pending = o.optInt("reconfirm") == 1;
        switch (action) {
            case "confirm_trip":
            case "refuse_order":
                if (!(st == 1 && is("available", o, me)) && !(st == 2 && mine)) {
                    return WRONG_STATE;
                }
                if (action.equals("confirm_trip")) {
                    o.put("state", 7).put("did", me.getInt("did"));
                } else {
                    o.put("state", 1).put("did", 0).getJSONArray("refused").put(me.getInt("did"));
                }
                return "OK";
            case "reconfirm_order":
            case "on_site":
            case "begin_trip":
                boolean reconfirm = action.equals("reconfirm_order");
                if (st != 7 || (!mine && me != null) || (reconfirm ? !pending : pending)
                        || (action.equals("on_site") && o.optInt("on_site") == 1)) {
                    return WRONG_STATE;
                }
                if (action.equals("begin_trip")) {
                    o.put("state", 8);
                } else {
                    o.put(reconfirm ? "reconfirm" : "on_site", reconfirm ? 0 : 1);
                }
                return "OK";
            case "close_order":
                if (!mine || st != 8) {
                    return WRONG_STATE;
                }
                o.put("state", 6);
                return "OK";
            case "cancel_order":
                if (!mine || (st != 2 && st != 7)) {
                    return WRONG_STATE;
                }
                o.put("state", 3).put("reason", reason);
                return "OK";
            default:
                if (!mine || (st != 2 && st != 7 && st != 8)) {
                    return WRONG_STATE;
                }
                return new JSONObject().put("signboard", o.getString("customer").toUpperCase(Locale.ROOT));
        }
    }

    /** Whether an order belongs to one of the lists the driver sees. */
    private boolean is(String kind, JSONObject o, JSONObject me) throws Exception {
        int st = o.getInt("state");
        int myId = me.getInt("did");
        boolean mine = o.optInt("did") == myId;
        boolean offloaded = o.optInt("offload") == myId;
        boolean open = st == 1 || st == 2 || st == 7 || st == 8 || st == 9;
        boolean future = o.getLong("ordertime") > Instant.now().getEpochSecond();
        switch (kind) {
            case "available":
                return st == 1 && o.optInt("did") == 0 && !offloaded && !has(o.getJSONArray("refused"), myId)
                        && !has(me.getJSONArray("excluded"), o.optInt("offload")) && (o.optInt("pref") == 0 || o.optInt("pref") == myId);
            case "current":
                return mine && open;
            case "offload":
                return offloaded && open;
            case "future":
                return mine && open && future;
            case "history":
                return mine && !open;
            case "offload_future":
                return offloaded && future;
            default:
                return offloaded && !future;
        }
    }

    private JSONArray orders(JSONObject me, String kind, String base) throws Exception {
        JSONArray r = new JSONArray();
        for (JSONObject o : list(orders)) {
            if (is(kind, o, me)) {
                r.put(orderItem(o, me.getInt("did"), base));
            }
        }
        return r;
    }

    private JSONObject orderItem(JSONObject o, int myId, String base) throws Exception {
        return new JSONObject().put("id", o.getInt("id")).put("customer", o.getString("customer"))
                .put("city_title", o.getString("from")).put("city_title_dest", o.getString("to"))
                .put("ordertime", o.getLong("ordertime")).put("pay", o.getString("pay")).put("order_state", o.getInt("state"))
                .put("referral_status", o.optInt("referral")).put("preferred_status", o.optInt("pref") == myId ? 1 : 0)
                .put("reconfirm_status", o.optInt("reconfirm")).put("on_site", o.optInt("on_site"))
                .put("cartype_image", base + "img/cartypes/" + o.getString("car") + ".png");
    }

    private JSONObject driverItem(JSONObject d) throws Exception {
        JSONArray titles = new JSONArray();
        String carImage = "false";
        for (JSONObject car : list(d.getJSONArray("cars"))) {
            titles.put(car.getString("etitle") + " " + car.getString("title"));
            JSONArray imgs = car.getJSONArray("imgs");
            if (carImage.equals("false") && imgs.length() > 0) {
                carImage = "img/cars-images/" + imgs.getJSONArray(0).getString(0) + "/" + imgs.getJSONArray(0).getString(1) + ".jpg";
            }
        }
        int complete = 0;
        for (JSONObject o : list(orders)) {
            complete += o.optInt("did") == d.getInt("did") && o.getInt("state") == 6 ? 1 : 0;
        }
        return copy(d, "did", "first_name", "last_name").put("gpu_rating_val", d.getDouble("rating"))
                .put("orders_complete", complete).put("cartitles", titles).put("image", d.optString("image", "false")).put("carimage", carImage);
    }

    /** The have_preferred / have_excluded filter of the network lists. */
    private boolean inList(JSONObject me, Map<String, String> p, JSONObject d) throws Exception {
        String key = p.containsKey("have_preferred") ? "preferred" : p.containsKey("have_excluded") ? "excluded" : null;
        return key == null || has(me.getJSONArray(key), d.get("did"));
    }

    private double earnings(JSONObject d) throws Exception {
        return Double.parseDouble(totals(d).getString("earnings"));
    }

    private JSONObject totals(JSONObject d) throws Exception {
        double earnings = 0;
        double refEarnings = 0;
        int bookings = 0;
        Set<String> refCustomers = new HashSet<>();
        Set<String> prefCustomers = new HashSet<>();
        for (JSONObject o : list(orders)) {
            if (o.optInt("did") != d.getInt("did")) {
                continue;
            }
            if (o.optInt("pref") == d.getInt("did")) {
                prefCustomers.add(o.getString("customer"));
            }
            if (o.getInt("state") == 6) {
                bookings++;
                earnings += Double.parseDouble(o.getString("pay"));
                if (o.optInt("referral") == 1) {
                    refEarnings += Double.parseDouble(o.getString("pay")) / 10;
                    refCustomers.add(o.getString("customer"));
                }
            }
        }
        return new JSONObject().put("earnings", String.format(Locale.ROOT, "%.2f", earnings)).put("booking_no", "" + bookings)
                .put("ref_customers_no", "" + refCustomers.size()).put("ref_earnings", String.format(Locale.ROOT, "%.2f", refEarnings))
                .put("poll_rating", "" + d.getDouble("rating")).put("pref_customers_no", "" + prefCustomers.size());
    }

    /** A 64 x 64 PNG of one colour taken from the path. */
    private byte[] image(String path) throws IOException {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((path.hashCode() & 0xff) / 255f, 0.5f, 0.8f);
        for (int i = 0; i < 64 * 64; i++) {
            img.setRGB(i % 64, i / 64, rgb);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static JSONObject ok() throws Exception {
        return new JSONObject().put("success", true);
    }

    private static JSONObject fail(String error) throws Exception {
        return new JSONObject().put("success", false).put("error", error);
    }

    private static JSONObject copy(JSONObject from, String... keys) throws Exception {
        JSONObject r = new JSONObject();
        for (String key : keys) {
            r.put(key, from.opt(key));
        }
        return r;
    }

    private static List<JSONObject> list(JSONArray a) {
        List<JSONObject> r = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) {
            r.add(a.optJSONObject(i));
        }
        return r;
    }

    private static JSONObject find(JSONArray a, String key, String value) {
        for (JSONObject o : list(a)) {
            if (value != null && o.has(key) && o.opt(key).toString().equals(value)) {
                return o;
            }
        }
        return null;
    }

    private static boolean has(JSONArray a, Object value) {
        for (int i = 0; i < a.length(); i++) {
            if (a.opt(i).toString().equals(String.valueOf(value))) {
                return true;
            }
        }
        return false;
    }

    private static void remove(JSONArray a, Object value) {
        for (int i = a.length() - 1; i >= 0; i--) {
            if (a.opt(i).toString().equals(String.valueOf(value))) {
                a.remove(i);
            }
        }
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }
}
