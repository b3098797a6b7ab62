package com.fenvorio.driver2v;

import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.fenvorio.stubserver.DriverServer;

import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.URI;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Starts the driver-service stand-in once per JVM on BuildConfig.SERVER_URL's port; idles the main looper. */
public class TestServer {

    private static final String KEY = "driver2v.testserver.reset";

    /** Robolectric loads this class once per sandbox, so the JVM-wide server's reset hook lives in the system properties. */
    public static synchronized void start() {
        Runnable reset = (Runnable) System.getProperties().get(KEY);
        if (reset == null) {
            try {
                // The port comes from BuildConfig.SERVER_URL so the app under test reaches this
                // server; a port already in use throws IOException.
                DriverServer server = new DriverServer(URI.create(BuildConfig.SERVER_URL).getPort());
                reset = server::reset;
                System.getProperties().put(KEY, reset);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        // Runs on every start, including the first, so each test begins from the server's initial
        // state.
        reset.run();
        // The local broadcasts are one instance per process: drop the earlier tests' screens from it.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    public static void idleUntil(BooleanSupplier condition) {
        // The deadline is 10 s, and the condition is checked after each idle, so a condition that
        // is already true passes at once.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("condition not met within 10 s");
            }
            try {
                // The short sleep lets background threads make progress between idles.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
