/*
 * Each endSession call starts its own named thread that POSTs the form body to sessions/end under
 * the base address. On that thread it then reports either the status code or the IOException to
 * the handler. The base address comes from the system property or the default and is fixed for the
 * client's life.
 */
package com.lanviza.network.api;

import com.lanviza.library.http.RequestParams;
import com.lanviza.library.http.ResponseHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Talks to the library's server off the calling thread; the app token goes in the X-App-Token
 * header.
 */
public class ApiClient {

    /**
     * The server's address unless the system property lanviza.server.url names another one (such
     * as the stand-in on this machine).
     */
    public static final String DEFAULT_URL = "https://api.lanviza.example/services/";

    private final String appToken;
    private final String baseUrl;

    public ApiClient(String appToken) {
        // The property wins only when it is set. Paths are joined to the base by plain
        // concatenation, so the base has to end in a slash, as the default does.
        this(appToken, System.getProperty("lanviza.server.url", DEFAULT_URL));
    }

    public ApiClient(String appToken, String baseUrl) {
        this.appToken = appToken;
        this.baseUrl = baseUrl;
    }

    public void endSession(final RequestParams body, final ResponseHandler callback) {
        // Every call gets a new thread; nothing limits how many run at once.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + "sessions/end").openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    connection.setRequestProperty("X-App-Token", appToken);
                    OutputStream out = connection.getOutputStream();
                    // Written as UTF-8, matching the percent-encoded form body.
                    out.write(body.toFormBody().getBytes("UTF-8"));
                    out.close();
                    // getResponseCode sends the request and waits for the reply. Any status, 4xx
                    // and 5xx included, goes to onResponse; only I/O failures reach onFailure.
                    callback.onResponse(connection.getResponseCode());
                    connection.disconnect();
                } catch (IOException e) {
                    // The callback runs on this background thread, not the main thread, so it must
                    // not touch views directly.
                    callback.onFailure(e);
                }
            }
        }, "lanviza-api").start();
    }
}
