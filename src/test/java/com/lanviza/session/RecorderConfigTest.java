/*
 * Checks the start and stop cycle of RecorderConfig: start builds the service URL, hands it to the
 * client factory and keeps the client and a Timer, and stop clears the token and timer and cancels
 * it.
 */
package com.lanviza.session;

import com.lanviza.network.api.ApiClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RecorderConfigTest {

    @Test
    public void startMakesUrlClientAndTimerAndStopCancelsTheTimer() {
        List<String> urls = new ArrayList<>();
        ApiClient client = new ApiClient("app-token");
        RecorderConfig config = new RecorderConfig();
        config.start("s1", url -> {
            urls.add(url);
            return client;
        }, "events.host:8080");
        assertEquals(List.of("http://events.host:8080/services/"), urls);
        assertSame(client, config.getClient());
        assertTrue(config.isStarted());
        Timer timer = config.getTimer();

        config.setToken("t1");
        config.stop();
        // A second stop must not throw.
        config.stop();
        assertFalse(config.isStarted());
        assertNull(config.getToken());
        assertNull(config.getTimer());
        // Scheduling on a cancelled Timer throws IllegalStateException, which proves stop
        // cancelled the timer that start created.
        assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 1));

        config.start("s2", url -> {
            urls.add(url);
            return client;
        }, "https://secure.host/events/");
        // A full https URL is passed to the factory unchanged.
        assertEquals("https://secure.host/events/", urls.get(1));
        config.stop();
    }
}
