/*
 * Holds the state of one recording run. start() sets the session id, builds an ApiClient for the
 * normalized endpoint and creates a named Timer. stop() cancels that timer and drops the token.
 * Elapsed time is measured from startTime, which stays 0 until resetStartTime() is called, so
 * getElapsedTime gives a useful value only after a reset.
 */
package com.lanviza.session;

import android.util.Log;

import com.lanviza.Constants;
import com.lanviza.network.api.ApiClient;
import com.lanviza.network.api.ApiClientFactory;
import com.lanviza.utils.UrlFormatter;

import java.util.Timer;

public class RecorderConfig {

    private long startTime = 0;
    private boolean started = false;
    /**
     * Fixed once when the class is initialized, so every use in the process shares the same
     * timestamp suffix.
     */
    public static final String ANONYMOUS_ID = "anonymous-" + System.currentTimeMillis();
    private String sessionId = null;
    private String token;
    private boolean active = true;
    private ApiClient client;
    private Timer recordTimer;

    public RecorderConfig() {

    }

    /**
     * Copies only the token, session id and start time. started, active, client and the timer keep
     * their defaults (false, true, null, null), so the copy has to be started on its own.
     */
    public RecorderConfig(RecorderConfig config) {
        token = config.token;
        sessionId = config.sessionId;
        startTime = config.startTime;
    }

    public void stop() {
        started = false;
        token = null;

        // cancel() stops future runs and purge() drops cancelled tasks. Nulling the field lets a
        // later start() make a new Timer, since a cancelled Timer cannot schedule again.
        if (recordTimer != null) {
            recordTimer.cancel();
            recordTimer.purge();
            recordTimer = null;
        }
    }

    public void start(final String sessionId, final ApiClientFactory clientFactory, final String endpoint) {
        this.sessionId = sessionId;
        String remoteUrl = endpoint;

        if (!remoteUrl.startsWith("http://") && !remoteUrl.startsWith("https://")) {
            remoteUrl = "http://" + remoteUrl + "/services/";
        }
        Log.d(Constants.LOG_TAG, "Using " + UrlFormatter.format(remoteUrl) + " as our endpoint for events");
        client = clientFactory.create(remoteUrl);
        recordTimer = new Timer("lanviza-recorder");
        started = true;
    }

    public Timer getTimer() {
        return recordTimer;
    }

    public ApiClient getClient() {
        return client;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getElapsedTime() {
        return System.currentTimeMillis() - startTime;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getToken() {
        return token;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isStarted() {
        return started;
    }

    public void resetStartTime() {
        startTime = System.currentTimeMillis();
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
