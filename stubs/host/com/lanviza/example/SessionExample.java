// A host app's use of the com.lanviza session library (there is no host app here, and no phone):
// under Robolectric, an Activity of the host starts a session against the library server's
// stand-in (com.lanviza.stubserver.SessionServer), hears the session limit, answers the update
// dialog, and on its next start tells the server the earlier session ended. Prints what happened.
//   mvn -q -B -o test-compile exec:exec@session-example -Dserver.url=http://127.0.0.1:8089/
package com.lanviza.example;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Looper;

import com.fenvorio.driver2v.BuildConfig;
import com.lanviza.SessionStateListener;
import com.lanviza.config.Settings;
import com.lanviza.events.SessionLengthReachedEvent;
import com.lanviza.network.api.ApiClient;
import com.lanviza.recording.EventSink;
import com.lanviza.session.RecorderConfig;
import com.lanviza.session.SessionStore;
import com.lanviza.session.SessionTimeoutTask;
import com.lanviza.session.update.AutoUpdateManager;
import com.lanviza.stubserver.SessionServer;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.net.URI;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SessionExample {

    static final String APP_TOKEN = "example-app-token";
    static String endpoint;

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(SessionExample.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The host's activity: starts a session when it is created. */
    public static class HostActivity extends Activity implements SessionStateListener, EventSink, AutoUpdateManager.UpdateEvents {

        RecorderConfig recorder = new RecorderConfig();
        volatile boolean timedOut;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            SessionStore store;
            try {
                store = new SessionStore(this, new JSONObject().put("project", 1).put("build", 3)
                        .put("options", "record,autoupdate").put("serverEndpoint", endpoint), APP_TOKEN);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            print("options '" + store.getOptions() + "', autoupdate on: " + store.hasOption("autoupdate"));
            String previous = store.consumePreviousSessionToken(null);
            if (previous != null) {
                store.sendSessionEnd(previous);
                print("told the server that session " + previous + " ended");
            }
            String sessionId = "session-" + System.nanoTime();
            recorder.start(sessionId, url -> {
                print("events client made for " + url);
                return new ApiClient(APP_TOKEN, url);
            }, store.getServerEndpoint());
            recorder.setToken("token-" + sessionId);
            recorder.resetStartTime();
            store.savePreviousSessionToken(recorder.getToken(), null);
            print("started " + sessionId + ", limit 1 s");
            new SessionTimeoutTask(this, new Settings(1000), recorder.getTimer(), List.of(this)) {
                @Override
                public void onSessionTimeout() {
                    recorder.stop();
                    timedOut = true;
                }
            }.schedule();
        }

        @Override
        public void onSessionLengthReached(long seconds) {
            print("listener: session length of " + seconds + " s reached");
        }

        @Override
        public void addEvent(SessionLengthReachedEvent event) {
            print("event sink: SessionLengthReachedEvent(" + event.getSeconds() + " s)");
        }

        @Override
        public void addEvent(int type, String key, String value) {
            print("event sink: " + type + " " + key + "=" + value);
        }

        @Override
        public void onUpdateShown() {
            print("update screen open: session paused");
        }

        @Override
        public void onUpdateError(int status) {
            print("update ended with status " + status + (status == AutoUpdateManager.STATUS_DISMISSED ? " (dismissed)" : ""));
        }

        @Override
        public void onUpdateHidden() {
            print("update screen closed: session resumed");
        }
    }

    static void print(String line) {
        System.out.println("[host] " + line);
    }

    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void run() throws Exception {
        String url = SessionServer.start(URI.create(BuildConfig.SERVER_URL).getHost());
        endpoint = URI.create(url).getAuthority();
        System.out.println("library server stand-in at " + url);

        print("first start");
        ActivityController<HostActivity> first = Robolectric.buildActivity(HostActivity.class).setup();
        HostActivity activity = first.get();
        idleUntil(() -> activity.timedOut);
        print("recorder stopped after the limit: " + !activity.recorder.isStarted());

        // The host's manifest lists REQUEST_INSTALL_PACKAGES, as the library asks of hosts that update.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .requestedPermissions = new String[] {Manifest.permission.REQUEST_INSTALL_PACKAGES};
        AutoUpdateManager updates = new AutoUpdateManager(activity);
        updates.parseUpdateInfo(new JSONObject().put("appName", "Example").put("newVersion", "2.0")
                .put("upgradeUrl", "https://store.example/app").put("downloadUrl", "https://downloads.example/app-2.0.apk"));
        updates.showUpdateDialog(activity, false);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        print("dialog shown: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage() + " -> No");
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        first.pause().stop().destroy();

        print("second start");
        HostActivity second = Robolectric.buildActivity(HostActivity.class).setup().get();
        String ended = activity.recorder.getSessionId();
        idleUntil(() -> second.timedOut && SessionServer.sessions().stream()
                .anyMatch(session -> ("token-" + ended).equals(session.get("sessionToken"))));
        System.out.println("the server's recorded sessions: " + SessionServer.sessions());
    }
}
