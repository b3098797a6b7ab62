/*
 * Tests the manager's confirm dialog and the dialogs UpdateDialogs builds, all on a host activity
 * from UpdateHost. Yes should start the update activity with the URL and version, or the browser
 * when installs may not be requested. No should report dismissed. Each failure should report its
 * status and show nothing. Clicks are followed by idling the main looper, so the work they post
 * has run before any assertion.
 */
package com.lanviza.session.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import com.lanviza.activities.AutoUpdateActivity;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AutoUpdateManagerTest extends UpdateHost {

    /**
     * Not a mandatory update, so the confirm dialog is shown; the shadow's latest dialog is the
     * one just created.
     */
    private AlertDialog showUpdate() throws JSONException {
        manager.parseUpdateInfo(update(DOWNLOAD_URL));
        manager.showUpdateDialog(host, false);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Without idling, work that the click posts to the main looper, such as starting an
        // activity, would not have run yet.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void dialogShowsTheNewVersionAndYesStartsTheNativeUpdate() throws JSONException {
        AlertDialog dialog = showUpdate();
        assertTrue(dialog.isShowing());
        assertTrue(manager.isDialogShowing());
        // The version in the message comes from update(), which always sets newVersion to "2.0".
        assertEquals("Would you like to download and install version 2.0 ?", shadowOf(dialog).getMessage());

        click(dialog, AlertDialog.BUTTON_POSITIVE);
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(AutoUpdateActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(DOWNLOAD_URL, started.getStringExtra("downloadUrl"));
        assertEquals("2.0", started.getStringExtra("newVersion"));
        assertFalse(manager.isDialogShowing());
        // Starting the activity reports nothing by itself; "shown" comes from the update screen,
        // as the activity test checks.
        assertTrue(events.isEmpty());
    }

    @Test
    public void yesOpensTheBrowserWhenInstallsMayNotBeRequested() throws JSONException {
        manager.parseUpdateInfo(update(DOWNLOAD_URL));
        // With the permission missing, showUpdateDialog would only report an error, as the failure
        // test shows, so the dialog is built directly.
        allowInstalls(false);
        AlertDialog dialog = UpdateDialogs.createUpdateDialog(host, "2.0", manager);
        dialog.show();

        click(dialog, AlertDialog.BUTTON_POSITIVE);
        Intent started = shadowOf(host).getNextStartedActivity();
        // Without install permission, Yes opens the download URL in a browser instead.
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(DOWNLOAD_URL, started.getDataString());
    }

    @Test
    public void noReportsDismissed() throws JSONException {
        click(showUpdate(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals(List.of("error " + AutoUpdateManager.STATUS_DISMISSED), events);
        assertFalse(manager.isDialogShowing());
        // No starts no activity at all.
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void dismissDialogClosesTheShownDialog() throws JSONException {
        AlertDialog dialog = showUpdate();
        // Closing from code also clears the manager's showing flag.
        manager.dismissDialog();
        assertFalse(dialog.isShowing());
        assertFalse(manager.isDialogShowing());
    }

    @Test
    public void aLaterCallShowsTheDialogOnItsOwnActivityAndNothingWithoutOne() throws JSONException {
        showUpdate();
        Activity other = Robolectric.buildActivity(Activity.class).setup().get();
        manager.showUpdateDialog(other, false);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // An AlertDialog's context wraps its activity in a theme wrapper, so the base context is
        // the activity that was passed in.
        assertSame(other, ((ContextWrapper) dialog.getContext()).getBaseContext());

        // A null activity creates no new dialog, so the latest one stays the same.
        manager.showUpdateDialog(null, false);
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void eachFailureReportsItsStatusAndShowsNothing() throws JSONException {
        // With only appName present, the parse fails. The info is parsed again before each later
        // call, so every failure starts from a fresh parse.
        manager.parseUpdateInfo(new JSONObject().put("appName", "Driver"));
        manager.showUpdateDialog(host, false);
        manager.parseUpdateInfo(update(DOWNLOAD_URL));
        manager.showUpdateDialog(null, false);
        manager.parseUpdateInfo(update(DOWNLOAD_URL));
        // startNativeUpdate without an activity reports the same status as showUpdateDialog
        // without one.
        manager.startNativeUpdate(null);
        manager.parseUpdateInfo(update(DOWNLOAD_URL));
        allowInstalls(false);
        manager.showUpdateDialog(host, false);
        // Installs are allowed again here so that the last two cases fail only for their own
        // reason.
        allowInstalls(true);
        // update(null) leaves the downloadUrl key out entirely.
        manager.parseUpdateInfo(update(null));
        manager.showUpdateDialog(host, false);
        manager.parseUpdateInfo(update(DOWNLOAD_URL));
        // Removing the update activity from the package manager makes it undeclared for the app.
        shadowOf(host.getPackageManager()).removeActivity(new ComponentName(host, AutoUpdateActivity.class));
        manager.showUpdateDialog(host, false);

        assertEquals(List.of("error " + AutoUpdateManager.STATUS_PARSE_FAILED,
                "error " + AutoUpdateManager.STATUS_NO_ACTIVITY,
                "error " + AutoUpdateManager.STATUS_NO_ACTIVITY,
                "error " + AutoUpdateManager.STATUS_PERMISSION_MISSING,
                "error " + AutoUpdateManager.STATUS_NO_DOWNLOAD_URL,
                "error " + AutoUpdateManager.STATUS_ACTIVITY_NOT_DECLARED), events);
        // None of the six failing calls leaves a dialog behind.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void mandatoryUpdateShowsOnlyItsOwnDialogWhichBackOrATapOutsideCannotClose() throws JSONException {
        manager.parseUpdateInfo(update(DOWNLOAD_URL));
        // A mandatory update gets no dialog from showUpdateDialog, so its own dialog is built
        // directly below.
        manager.showUpdateDialog(host, true);
        assertNull(ShadowDialog.getLatestDialog());

        List<String> chosen = new ArrayList<>();
        UpdateDialogs.MandatoryUpdateListener listener = new UpdateDialogs.MandatoryUpdateListener() {
            @Override
            public void onInstall() {
                chosen.add("install");
            }

            @Override
            public void onExit() {
                chosen.add("exit");
            }
        };
        AlertDialog dialog = UpdateDialogs.createMandatoryUpdateDialog(host, listener);
        dialog.show();
        // The dialog is not cancelable, so Back (both key-down and key-up) leaves it showing.
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(dialog.isShowing());
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        // The first click closes the dialog, so it is shown again before No is pressed.
        dialog.show();
        click(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(List.of("install", "exit"), chosen);
    }

    @Test
    public void progressDialogNamesTheDownload() {
        // With a null listener, the progress dialog starts indeterminate and cannot be cancelled.
        ProgressDialog dialog = UpdateDialogs.createProgressDialog(host, "Driver", "2.0", null);
        dialog.show();
        assertEquals("Downloading Driver 2.0", shadowOf(dialog).getMessage());
        assertTrue(dialog.isIndeterminate());
        assertFalse(shadowOf(dialog).isCancelable());
    }
}
