// Stands in for the com.lanviza library's server (its services/ endpoint), which can't be had here:
// it takes the session ends that com.lanviza.network.api.ApiClient sends and records them.
package com.lanviza.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import static java.nio.charset.StandardCharsets.UTF_8;

public class SessionServer {

    private static final List<Map<String, String>> SESSIONS = new CopyOnWriteArrayList<>();
    private static HttpServer server;

    /** Starts once, on a free port of host, and points the library at it (lanviza.server.url); returns that address. */
    public static synchronized String start(String host) throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(host, 0), 0);
            server.createContext("/services/sessions/end", SessionServer::endSession);
            server.start();
        }
        String url = "http://" + host + ":" + server.getAddress().getPort() + "/services/";
        System.setProperty("lanviza.server.url", url);
        return url;
    }

    /** The sessions told of so far, oldest first: appToken, sessionToken, endTime. */
    public static List<Map<String, String>> sessions() {
        return SESSIONS;
    }

    private static void endSession(HttpExchange exchange) throws IOException {
        Map<String, String> session = new LinkedHashMap<>();
        session.put("appToken", exchange.getRequestHeaders().getFirst("X-App-Token"));
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), UTF_8).split("&")) {
            String[] field = pair.split("=", 2);
            if (field.length == 2) {
                session.put(URLDecoder.decode(field[0], UTF_8), URLDecoder.decode(field[1], UTF_8));
            }
        }
        int status;
        if (!"POST".equals(exchange.getRequestMethod())) {
            status = 405;
        } else if (session.get("appToken") == null) {
            status = 401;
        } else if (session.get("sessionToken") == null || !session.getOrDefault("endTime", "").matches("\\d+")) {
            status = 400;
        } else {
            SESSIONS.add(session);
            status = 200;
        }
        byte[] reply = ("{\"recorded\":" + SESSIONS.size() + "}").getBytes(UTF_8);
        exchange.sendResponseHeaders(status, reply.length);
        exchange.getResponseBody().write(reply);
        exchange.close();
    }
}
