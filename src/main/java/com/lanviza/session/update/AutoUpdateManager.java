/*
 * Drives an optional app update prompt. parseUpdateInfo stores the name, version and URLs from a
 * JSON object. showUpdateDialog checks the install permission, the manifest entry for
 * AutoUpdateActivity and the download URL before it shows a Yes/No dialog, and the choice comes
 * back through startNativeUpdate, openInBrowser or onCancel. Each failure path resets state and
 * reports a STATUS_ code to the UpdateEvents listener. parseUpdateInfo must succeed first: until
 * then skipUpdate stays true and showUpdateDialog shows nothing.
 */
package com.lanviza.session.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.lanviza.Constants;
import com.lanviza.activities.AutoUpdateActivity;
import com.lanviza.utils.DialogUtils;
import com.lanviza.utils.ManifestUtils;
import com.lanviza.utils.PermissionUtils;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class AutoUpdateManager implements UpdateDialogs.UpdateChoiceListener {

    /**
     * Status codes passed to UpdateEvents.onUpdateError. Each failure path below reports one of
     * them.
     */
    public static final int STATUS_NO_ACTIVITY = 0;
    public static final int STATUS_PARSE_FAILED = 1;
    public static final int STATUS_DISMISSED = 2;
    public static final int STATUS_ACCEPTED = 3;
    public static final int STATUS_INTERRUPTED = 4;
    public static final int STATUS_ACTIVITY_NOT_DECLARED = 5;
    public static final int STATUS_PERMISSION_MISSING = 6;
    public static final int STATUS_NO_DOWNLOAD_URL = 7;

    /**
     * True until parseUpdateInfo succeeds, and true again after resetState. It gates
     * showUpdateDialog.
     */
    private boolean skipUpdate = true;
    private ShowCallback showCallback;
    private AlertDialog dialog;
    private String appName;
    private String newVersion;
    private String upgradeUrl;
    private String downloadUrl;
    private final UpdateEvents listener;

    public interface UpdateEvents {
        void onUpdateShown();
        void onUpdateError(int status);
        void onUpdateHidden();
    }

    public AutoUpdateManager(UpdateEvents listener) {
        this.listener = listener;
    }

    private interface ShowCallback {
        void onShow(Activity currentActivity, boolean updateMandatory);
    }

    private static class AutoUpdateCallbacks implements AutoUpdateActivity.UpdateCallbacks {

        /**
         * Weak references let the manager and the activity be collected while AutoUpdateActivity
         * holds these callbacks. Each method returns quietly once the referent it needs is gone.
         */
        WeakReference<AutoUpdateManager> owner;
        WeakReference<Activity> activityRef;

        public AutoUpdateCallbacks(AutoUpdateManager manager, Activity currentActivity) {
            owner = new WeakReference<AutoUpdateManager>(manager);
            activityRef = new WeakReference<Activity>(currentActivity);
        }

        @Override
        public void pauseSession() {
            if (owner.get() == null) {
                return;
            }
            owner.get().listener.onUpdateShown();
        }

        @Override
        public void resumeSession() {
            if (owner.get() == null) {
                return;
            }
            owner.get().listener.onUpdateHidden();
        }

        @Override
        public void openDownloadPage() {
            if (owner.get() == null) {
                return;
            }
            if (activityRef.get() == null) {
                return;
            }
            owner.get().openInBrowser(activityRef.get());
        }

        @Override
        public void onUserCancel() {
            if (owner.get() == null) {
                return;
            }
            owner.get().resetState();
            // A user cancel in the update activity reports STATUS_DISMISSED, as "No" does.
            owner.get().listener.onUpdateError(AutoUpdateManager.STATUS_DISMISSED);
        }
    }

    /**
     * Clears the parsed fields and the pending show callback, but leaves downloadUrl as it was.
     */
    private void resetState() {
        dialog = null;
        appName = null;
        newVersion = null;
        upgradeUrl = null;
        skipUpdate = true;
        showCallback = null;
    }

    public String getUpgradeUrl() {
        return upgradeUrl;
    }

    @Override
    public void onCancel() {
        resetState();
        listener.onUpdateError(STATUS_DISMISSED);
    }

    public boolean isDialogShowing() {
        return dialog != null;
    }

    /**
     * appName, newVersion and upgradeUrl are required, and a missing one fails the whole parse.
     * downloadUrl is optional and becomes "" when absent, which showUpdateDialog later reports as
     * STATUS_NO_DOWNLOAD_URL. A failure partway through leaves the earlier fields set, but
     * skipUpdate true.
     */
    public void parseUpdateInfo(JSONObject autoupdate) {
        try {
            appName = autoupdate.getString("appName");
            newVersion = autoupdate.getString("newVersion");
            upgradeUrl = autoupdate.getString("upgradeUrl");
            downloadUrl = autoupdate.optString("downloadUrl");
            skipUpdate = false;
        } catch (JSONException e) {
            skipUpdate = true;
            Log.d(Constants.LOG_TAG, "Fail to update, can parse data", e);
            listener.onUpdateError(STATUS_PARSE_FAILED);
        }
    }

    @Override
    public void startNativeUpdate(Activity activity) {
        // The callbacks are registered before the activity is started so AutoUpdateActivity can
        // reach them. dialog is then dropped so isDialogShowing reports false once the update
        // activity takes over.
        if (activity != null && !activity.isFinishing()) {
            AutoUpdateActivity.setUpdateCallbacks(new AutoUpdateCallbacks(this, activity));
            Intent updateIntent = new Intent(activity, AutoUpdateActivity.class);
            updateIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
            updateIntent.putExtra("appName", appName);
            updateIntent.putExtra("newVersion", newVersion);
            updateIntent.putExtra("upgradeUrl", upgradeUrl);
            updateIntent.putExtra("downloadUrl", downloadUrl);
            updateIntent.putExtra("isUpgradeMandatory", false);
            activity.startActivity(updateIntent);
            dialog = null;
        } else {
            Log.d(Constants.LOG_TAG, "Fail to update, there is no Activity");
            resetState();
            listener.onUpdateError(STATUS_NO_ACTIVITY);
        }
    }

    public void showUpdateDialog(final Activity hostActivity, final boolean mandatory) {
        // Once a callback exists, later calls go straight to it and skip every check below,
        // including skipUpdate.
        if (showCallback != null) {
            showCallback.onShow(hostActivity, mandatory);
            return;
        }
        // The callback builds the dialog on the activity that each call passes, and shows nothing
        // without one.
        if (hostActivity != null) {
            showCallback = new ShowCallback() {
                @Override
                public void onShow(Activity currentActivity, boolean mandatory) {
                    // Mandatory requests show nothing through this path, and the dialog is shown
                    // only on an activity that is not finishing. A Throwable from show() resets
                    // state and reports STATUS_INTERRUPTED.
                    if (mandatory || currentActivity == null) {
                        return;
                    }
                    dialog = UpdateDialogs.createUpdateDialog(currentActivity, newVersion, AutoUpdateManager.this);
                    if (!currentActivity.isFinishing()) {
                        try {
                            dialog.show();
                        } catch (Throwable t) {
                            Log.w(Constants.LOG_TAG, "Fail to update, the dialog could not be shown", t);
                            resetState();
                            listener.onUpdateError(STATUS_INTERRUPTED);
                        }
                    }
                }
            };
        }
        // The callback built above is discarded when no update was parsed, so the next call with
        // parsed data rebuilds it and runs the checks.
        if (skipUpdate) {
            showCallback = null;
            return;
        }
        // Only a non-mandatory request without an activity stops here; a mandatory one goes on to
        // the checks below.
        if (hostActivity == null && !mandatory) {
            Log.d(Constants.LOG_TAG, "Fail to update, there is no Activity to show the 'New version is ready' Dialog");
            resetState();
            listener.onUpdateError(STATUS_NO_ACTIVITY);
            return;
        }

        // The checks run in a fixed order: permission, then manifest entry, then download URL.
        // Only the first failure is reported.
        if (!PermissionUtils.canRequestPackageInstalls(hostActivity)) {
            Log.w(Constants.LOG_TAG, "android.permission.REQUEST_INSTALL_PACKAGES is not listed in your Manifest, AutoUpdate will not be available. Please add <uses-permission android:name=\"android.permission.REQUEST_INSTALL_PACKAGES\"/>");
            resetState();
            listener.onUpdateError(STATUS_PERMISSION_MISSING);
            return;
        }

        if (!ManifestUtils.isActivityDeclared(hostActivity, AutoUpdateActivity.class)) {
            Log.w(Constants.LOG_TAG, "AutoUpdateActivity is not listed in your Manifest, AutoUpdate will not be available. Please add <activity android:name=\"com.lanviza.activities.AutoUpdateActivity\"/>");
            resetState();
            listener.onUpdateError(STATUS_ACTIVITY_NOT_DECLARED);
            return;
        }

        if (TextUtils.isEmpty(downloadUrl)) {
            Log.w(Constants.LOG_TAG, "Auto update download url is empty");
            resetState();
            listener.onUpdateError(STATUS_NO_DOWNLOAD_URL);
            return;
        }

        // showCallback is null here only when hostActivity was null on this call, so a mandatory
        // call without an activity passes every check and shows nothing.
        if (showCallback != null) {
            showCallback.onShow(hostActivity, mandatory);
        }
    }

    /**
     * DialogUtils.dismiss is called only while the dialog is showing. The reference is dropped
     * either way, so isDialogShowing turns false.
     */
    public void dismissDialog() {
        if (dialog == null) {
            return;
        }
        if (dialog.isShowing()) {
            DialogUtils.dismiss(dialog);
        }
        dialog = null;
    }

    @Override
    public void openInBrowser(Activity currentActivity) {
        // dialog is cleared only when a browser intent was started. With a null downloadUrl it
        // stays set and no error is reported.
        if (currentActivity != null && !currentActivity.isFinishing()) {
            boolean success = openUrlInBrowser(currentActivity, downloadUrl);
            if (success) {
                dialog = null;
            }
        } else {
            Log.d(Constants.LOG_TAG, "Fail to update, there is no Activity");
            resetState();
            listener.onUpdateError(STATUS_NO_ACTIVITY);
        }
    }

    /**
     * Only null is rejected; an empty string is still parsed and launched. Returns true once
     * startActivity returns, and an ActivityNotFoundException from it is not caught here.
     */
    public static boolean openUrlInBrowser(Activity currentActivity, String downloadUrl) {
        if (downloadUrl == null) {
            Log.w(Constants.LOG_TAG, "Cannot download auto update from browser due to missing download url.");
            return false;
        }
        Uri.Builder uriBuilder = Uri.parse(downloadUrl).buildUpon();
        currentActivity.startActivity(new Intent(Intent.ACTION_VIEW, uriBuilder.build()));
        return true;
    }
}
