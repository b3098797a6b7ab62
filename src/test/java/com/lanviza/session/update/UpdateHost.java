/*
 * A shared fixture for the update tests: each test gets a fresh host activity and a manager whose
 * three callbacks append "shown", "hidden" or "error <status>" to events. Helpers set whether the
 * app's manifest lists the install permission and build the update JSON the manager parses.
 */
package com.lanviza.session.update;

import android.Manifest;
import android.app.Activity;
import android.app.Application;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** A host activity and an update manager whose events are written down. */
abstract class UpdateHost {

    /**
     * The tests here only compare this URL against parsed info and intent data; none of them
     * downloads from it.
     */
    static final String DOWNLOAD_URL = "https://downloads.example/driver-2.0.apk";
    /**
     * JUnit makes a new instance for each test, so this list and the manager start fresh every
     * time.
     */
    final List<String> events = new ArrayList<>();
    final AutoUpdateManager manager = new AutoUpdateManager(new AutoUpdateManager.UpdateEvents() {
        @Override
        public void onUpdateShown() {
            events.add("shown");
        }

        @Override
        public void onUpdateError(int status) {
            events.add("error " + status);
        }

        @Override
        public void onUpdateHidden() {
            events.add("hidden");
        }
    });
    Activity host;

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(Activity.class).setup().get();
        // Installs are allowed by default, and some tests turn them off.
        allowInstalls(true);
    }

    /** What the host's manifest would say about REQUEST_INSTALL_PACKAGES. */
    static void allowInstalls(boolean listed) {
        Application app = RuntimeEnvironment.getApplication();
        // An empty array models a manifest without the permission, in the app's own package info
        // as Robolectric keeps it.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).requestedPermissions =
                listed ? new String[] {Manifest.permission.REQUEST_INSTALL_PACKAGES} : new String[0];
    }

    /**
     * putOpt leaves out the downloadUrl key when the value is null, which the manager reports as a
     * missing download URL.
     */
    static JSONObject update(String downloadUrl) throws JSONException {
        return new JSONObject().put("appName", "Driver").put("newVersion", "2.0")
                .put("upgradeUrl", "https://store.example/driver").putOpt("downloadUrl", downloadUrl);
    }
}
