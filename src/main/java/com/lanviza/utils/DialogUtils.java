/*
 * Small helpers that build the platform's progress and alert dialogs from a context, and dismiss a
 * dialog without failing.
 */
package com.lanviza.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;

import com.lanviza.Constants;

public class DialogUtils {

    public static ProgressDialog newProgressDialog(Context context) {
        return new ProgressDialog(context);
    }

    public static AlertDialog.Builder newAlertDialogBuilder(Context context) {
        return new AlertDialog.Builder(context);
    }

    /**
     * A dialog whose window is already gone (its activity closed) is let be.
     */
    public static void dismiss(Dialog dialog) {
        // dismiss throws IllegalArgumentException once the dialog's window is detached; here it is
        // logged as a warning and does not reach the caller.
        try {
            dialog.dismiss();
        } catch (IllegalArgumentException e) {
            Log.w(Constants.LOG_TAG, "Dialog was no longer attached", e);
        }
    }
}
