/*
 * Builds the update dialogs and declares the listener interfaces they report to: a download
 * progress dialog, a translated Yes/No dialog for an optional update and a two-button dialog for a
 * mandatory one. Button clicks are forwarded to UpdateChoiceListener or MandatoryUpdateListener,
 * and the dialogs keep no state of their own. Only the optional dialog takes its texts from
 * Translators.
 */
package com.lanviza.session.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.util.Log;
import android.view.KeyEvent;

import com.lanviza.Constants;
import com.lanviza.localization.Translator;
import com.lanviza.localization.Translators;
import com.lanviza.utils.DialogUtils;
import com.lanviza.utils.PermissionUtils;

public class UpdateDialogs {

    /**
     * The dialog starts indeterminate with a max of 0, so showing real progress needs a max and
     * setIndeterminate(false) first. It cannot be cancelled, which leaves keyListener as the only
     * handler for keys such as Back. The KB number format, filled with progress and max, is
     * applied only on API level 14 and later.
     */
    public static ProgressDialog createProgressDialog(Context context, String appName, String upgradeVersion, DialogInterface.OnKeyListener keyListener) {
        String dialogMsg = "Downloading " + appName + " " + upgradeVersion;
        ProgressDialog progressDialog = DialogUtils.newProgressDialog(context);
        progressDialog.setCancelable(false);
        progressDialog.setMax(0);
        progressDialog.setTitle("Please wait!");
        progressDialog.setMessage(dialogMsg);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setIndeterminate(true);
        progressDialog.setOnKeyListener(keyListener);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            progressDialog.setProgressNumberFormat("%1d KB/%2d KB");
        }
        return progressDialog;
    }

    public interface UpdateChoiceListener {
        void openInBrowser(Activity currentActivity);
        void startNativeUpdate(Activity currentActivity);
        void onCancel();
    }

    /**
     * The message joins the translated prompt, a space, the version and " ?". For example, version
     * 2.1 gives "... install version 2.1 ?".
     */
    public static AlertDialog createUpdateDialog(final Activity activity, String newVersion, final UpdateChoiceListener updateListener) {
        Translator texts = Translators.forActivity(activity);
        String title = texts.translate("New version is available!");
        String msg = texts.translate("Would you like to download and install version") + " " + newVersion + " ?";
		String yes = texts.translate("Yes");
		String no = texts.translate("No");
		return DialogUtils.newAlertDialogBuilder(activity)
                .setTitle(title)
                .setMessage(msg)
                .setCancelable(false)
                .setIcon(android.R.drawable.ic_popup_sync)
                .setPositiveButton(yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Yes opens the native update only when package installs can be requested.
                        // Otherwise, or when startNativeUpdate throws ActivityNotFoundException,
                        // the download page opens in a browser instead. Any other exception from
                        // startNativeUpdate is not caught here.
                        if (PermissionUtils.canRequestPackageInstalls(activity)) {
                            try {
                                // start native auto update only if package installs may be requested
                                updateListener.startNativeUpdate(activity);
                            } catch (ActivityNotFoundException e) {
                                Log.w(Constants.LOG_TAG,"Native activity couldn't launch for auto update. Falling back to browser.");
                                // fallback to opening in a browser
                                updateListener.openInBrowser(activity);
                            }
                        } else {
                            updateListener.openInBrowser(activity);
                        }
                    }
                }).setNegativeButton(no
                        , new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Since setCancelable(false) blocks Back and outside touches, No and Yes
                        // are the only ways out. No reports onCancel, which the manager turns into
                        // STATUS_DISMISSED.
                        updateListener.onCancel();
                    }
                }).create();
    }

    public interface MandatoryUpdateListener {
        void onInstall();
        void onExit();
    }

    /**
     * The dialog is not cancelable, back key presses are consumed and no cancel listener is set,
     * so it closes only through Install or Exit App.
     */
    public static AlertDialog createMandatoryUpdateDialog(final Activity activity, final MandatoryUpdateListener updateListener) {
        return DialogUtils.newAlertDialogBuilder(activity)
                .setTitle("Update required!")
                .setMessage("Update is mandatory. In order to continue using the app, please install the new version.")
                .setCancelable(false)
                .setPositiveButton("Install", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both buttons also close the dialog, as AlertDialog buttons do by
                        // default, so a caller that must keep asking has to show it again.
                        updateListener.onInstall();

                    }
                }).setNegativeButton("Exit App", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        updateListener.onExit();
                    }
                })
                .setIcon(android.R.drawable.ic_popup_sync)
                .setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        // Other keys return false and get their default handling.
                        return keyCode == KeyEvent.KEYCODE_BACK;
                    }
                })
                .setOnCancelListener(null).create();
    }

}
