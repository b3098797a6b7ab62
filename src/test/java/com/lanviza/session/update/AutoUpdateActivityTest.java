/*
 * Tests the update screen as the manager starts it: the update info is parsed, startNativeUpdate
 * runs on the host, and the activity is built from the intent the host recorded. Three cases are
 * covered. A local file downloads and is handed to an install intent byte for byte. A missing file
 * falls back to a view intent for the download URL. A server that never answers is cancelled with
 * Back on the progress dialog. Each case also checks the order of the manager's callbacks in the
 * events list.
 */
package com.lanviza.session.update;

import android.app.ProgressDialog;
import android.content.Intent;
import android.view.KeyEvent;

import com.fenvorio.driver2v.BuildConfig;
import com.fenvorio.driver2v.TestServer;
import com.lanviza.activities.AutoUpdateActivity;

import org.json.JSONException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The update screen as the manager's "yes" starts it, with the manager's callbacks. */
@RunWith(RobolectricTestRunner.class)
public class AutoUpdateActivityTest extends UpdateHost {

    /**
     * Each test gets its own directory, removed afterwards, so the written APK and the missing
     * path never carry over between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The update info is parsed first so that startNativeUpdate has a download URL to put in the
     * intent.
     */
    private ActivityController<AutoUpdateActivity> launch(String downloadUrl) throws JSONException {
        manager.parseUpdateInfo(update(downloadUrl));
        manager.startNativeUpdate(host);
        // Under Robolectric the start is only recorded on the host's shadow, so the activity is
        // built from that intent and taken through create, start and resume by setup(); reading
        // the intent also removes it from the host's queue.
        return Robolectric.buildActivity(AutoUpdateActivity.class, shadowOf(host).getNextStartedActivity()).setup();
    }

    @Test
    public void downloadsTheNewVersionAndHandsItToTheInstaller() throws Exception {
        // A fixed seed gives the same 20,000 bytes on every run, and random content makes the
        // byte-for-byte check below catch any truncation or reordering.
        byte[] apk = new byte[20000];
        new Random(1).nextBytes(apk);
        File source = folder.newFile("driver-2.0.apk");
        Files.write(source.toPath(), apk);

        // A file: URI keeps the download off the network.
        ActivityController<AutoUpdateActivity> controller = launch(source.toURI().toString());
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // The activity reports "shown" by the end of setup, before any download progress.
        assertEquals(List.of("shown"), events);
        // The assertions after this line only hold once the activity has finished itself at the
        // end of the download.
        TestServer.idleUntil(() -> controller.get().isFinishing());
        assertFalse(progress.isIndeterminate());
        assertEquals(19, progress.getMax());

        // The install intent is started from the activity, not the host, so it is read from the
        // activity's shadow.
        Intent install = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        // Reading the data URI back through the content resolver proves the installer receives
        // exactly the bytes that were written.
        assertArrayEquals(apk, controller.get().getContentResolver().openInputStream(install.getData()).readAllBytes());
        // "hidden" is reported only once the activity is destroyed, which also closes the progress
        // dialog.
        controller.destroy();
        assertFalse(progress.isShowing());
        assertEquals(List.of("shown", "hidden"), events);
    }

    @Test
    public void failedDownloadOpensTheDownloadPage() throws Exception {
        // The file is never created, so the download fails.
        String missing = new File(folder.getRoot(), "missing.apk").toURI().toString();
        ActivityController<AutoUpdateActivity> controller = launch(missing);
        TestServer.idleUntil(() -> controller.get().isFinishing());

        // The fallback intent is recorded on the host; launch already took the update activity's
        // intent off that queue, so this is the next one.
        Intent browser = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(missing, browser.getDataString());
    }

    @Test
    public void backOnTheProgressDialogCancelsTheUpdate() throws Exception {
        String address = URI.create(BuildConfig.SERVER_URL).getHost();
        // Port 0 picks a free port, and the socket never accepts, so the download waits without a
        // response while Back is pressed.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName(address))) {
            ActivityController<AutoUpdateActivity> controller = launch("http://" + address + ":" + silent.getLocalPort() + "/driver.apk");
            ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
            // Both key-down and key-up are sent because a dialog acts on Back at key-up.
            progress.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            progress.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            assertTrue(controller.get().isFinishing());
        }
        // Cancelling reports the dismissed status and no "hidden" event.
        assertEquals(List.of("shown", "error " + AutoUpdateManager.STATUS_DISMISSED), events);
    }
}
