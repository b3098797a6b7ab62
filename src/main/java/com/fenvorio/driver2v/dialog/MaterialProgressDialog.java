/*
 * Builds a non-cancelable loading dialog in the ProgressDialogTheme style. It holds a vertical
 * layout with an indeterminate progress bar above a loading label. Callers get it only through
 * getProgressDialog and must show and dismiss it themselves.
 */
package com.fenvorio.driver2v.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenvorio.driver2v.R;

public class MaterialProgressDialog extends Dialog {


    /**
     * Private so that every instance is built through getProgressDialog with its content already
     * attached.
     */
    private MaterialProgressDialog(Context context) {
        super(context, R.style.ProgressDialogTheme);
    }

    public static MaterialProgressDialog getProgressDialog(Activity context) {

        //1.Layout with progressbar, and text view inside it
        LinearLayout ll = new LinearLayout(context);
        ll.setOrientation(LinearLayout.VERTICAL);
        ProgressBar mProgressBar = new ProgressBar(context.getApplicationContext());
        mProgressBar.setIndeterminateDrawable(context.getResources().getDrawable(R.drawable.blue_progress));
        TextView tv = new TextView(context.getApplicationContext());

        tv.setText(context.getResources().getString(R.string.loading));

        ll.addView(mProgressBar);
        ll.addView(tv);

        MaterialProgressDialog dialog = new MaterialProgressDialog(context);
        // Neither the back key nor an outside tap can dismiss it, so the caller has to dismiss it
        // explicitly.
        dialog.setCancelable(false);

        // Ties the dialog to the passed activity, which getOwnerActivity returns later.
        dialog.setOwnerActivity(context);

        dialog.addContentView(ll, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        return dialog;
    }

}
