/*
 * onCreate pauses the host's session, shows a progress dialog and starts a background download
 * from the downloadUrl extra. onDestroy dismisses the dialog and resumes the session. A finished
 * download goes to the installer through a content URI, a failed one makes the host open its
 * download page, and a back press cancels the task and reports the cancel. setUpdateCallbacks has
 * to be called before the activity starts, because onCreate uses the callbacks at once.
 */
package com.lanviza.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.KeyEvent;

import com.lanviza.Constants;
import com.lanviza.session.update.UpdateDialogs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.net.URL;

/**
 * The native update screen: downloads the new version with a progress dialog and hands it to the
 * package installer. The session is paused while it is open.
 */
public class AutoUpdateActivity extends Activity {

    public interface UpdateCallbacks {
        void pauseSession();
        void resumeSession();
        void openDownloadPage();
        void onUserCancel();
    }

    /**
     * Static so the host can set it before the system creates this activity; it is shared by every
     * instance.
     */
    private static UpdateCallbacks updateCallbacks;
    private ProgressDialog progressDialog;
    private Download download;

    public static void setUpdateCallbacks(UpdateCallbacks callbacks) {
        updateCallbacks = callbacks;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paused first; onDestroy resumes it, whichever way the screen closes.
        updateCallbacks.pauseSession();
        Intent intent = getIntent();
        progressDialog = UpdateDialogs.createProgressDialog(this, intent.getStringExtra("appName"), intent.getStringExtra("newVersion"), new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Other keys fall through to the dialog's default handling.
                if (keyCode != KeyEvent.KEYCODE_BACK) {
                    return false;
                }
                // Back is consumed on both down and up but acts only on up, so the cancel runs
                // once for each press.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    download.cancel(true);
                    updateCallbacks.onUserCancel();
                    finish();
                }
                return true;
            }
        });
        progressDialog.show();
        download = new Download();
        // doInBackground runs off the main thread with the URL from the extras.
        download.execute(intent.getStringExtra("downloadUrl"));
    }

    @Override
    protected void onDestroy() {
        progressDialog.dismiss();
        updateCallbacks.resumeSession();
        super.onDestroy();
    }

    private class Download extends AsyncTask<String, Integer, File> {

        @Override
        protected File doInBackground(String... urls) {
            try {
                URLConnection connection = new URL(urls[0]).openConnection();
                // Always the same name in the external cache, so each new download overwrites the
                // previous file.
                File apk = new File(getExternalCacheDir(), "update.apk");
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(apk);
                byte[] buffer = new byte[8192];
                int done = 0;
                int read;
                // Cancelling also ends the loop. AsyncTask then calls onCancelled instead of
                // onPostExecute, so a partial file is not installed.
                while ((read = in.read(buffer)) != -1 && !isCancelled()) {
                    out.write(buffer, 0, read);
                    done += read;
                    // Both values are whole kilobytes. For example, 3,500,000 of 10,000,000 bytes
                    // reports 3417 of 9765. getContentLength is -1 when the size is unknown, which
                    // integer division turns into 0.
                    publishProgress(done / 1024, connection.getContentLength() / 1024);
                }
                in.close();
                out.close();
                return apk;
            } catch (IOException e) {
                // Any I/O failure gives null, which onPostExecute turns into opening the download
                // page.
                Log.w(Constants.LOG_TAG, "Auto update download failed", e);
                return null;
            }
        }

        @Override
        protected void onProgressUpdate(Integer... kilobytes) {
            // A total of 0 means an unknown size, so the dialog's max and indeterminate setting
            // stay as created and only the count moves.
            if (kilobytes[1] > 0) {
                progressDialog.setIndeterminate(false);
                progressDialog.setMax(kilobytes[1]);
            }
            progressDialog.setProgress(kilobytes[0]);
        }

        @Override
        protected void onPostExecute(File apk) {
            if (apk == null) {
                updateCallbacks.openDownloadPage();
            } else {
                // The installer reads the file through the host app's FileProvider (see its manifest).
                Uri uri = FileProvider.getUriForFile(AutoUpdateActivity.this, getPackageName() + ".lanviza.updates", apk);
                Intent install = new Intent(Intent.ACTION_INSTALL_PACKAGE, uri);
                // NEW_TASK starts the installer in its own task, and the read grant lets it open
                // the content URI.
                install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(install);
            }
            // Finishing in both branches leads to onDestroy, which resumes the session.
            finish();
        }
    }
}
