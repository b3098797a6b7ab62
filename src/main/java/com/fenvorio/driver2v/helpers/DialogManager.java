package com.fenvorio.driver2v.helpers;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.fenvorio.driver2v.R;

/**
 * Universal dialogs manager
 * Show your custom dialog with one line code
 */
public class DialogManager {

  /**
   * Single callback shared by every dialog; it fires on OK in showDialog, on a checked OK in
   * showAlertWithCheckBox, and on any dismissal in showAlert.
   */
  public interface DialogResult {
    void onDialogSubmitted();
  }

  private static DialogManager instance = null;

  /**
   * Lazy creation without synchronization, so this is only meant to be reached from the main
   * thread, where all dialog work happens anyway.
   */
  public static DialogManager getInstance() {
    if (instance == null) {
      instance = new DialogManager();
    }
    return instance;
  }

  private DialogManager() {
  }

  /**
   * Show Dialog
   *
   * @param activity      For context only
   * @param title         Title of the dialog
   * @param message       Message of the dialog
   * @param onDialogEvent Event fired when submitting
   */
  public void showDialog(Context activity, String title, String message, final DialogResult onDialogEvent) {
    final Dialog dialog = new Dialog(activity);
    // The title bar has to be removed before setContentView, otherwise requestWindowFeature throws
    // once the content exists.
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setContentView(R.layout.custom_dialog);

    ((TextView) dialog.findViewById(R.id.titleTxt)).setText(title);
    ((TextView) dialog.findViewById(R.id.messageTxt)).setText(message);

    Button btnOk = (Button) dialog.findViewById(R.id.btnOk);
    Button btnCancel = (Button) dialog.findViewById(R.id.btnCancel);

    btnOk.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The callback runs before dismiss, so it still sees the dialog on screen; a null callback
        // just closes the dialog.
        if (onDialogEvent != null) {
          onDialogEvent.onDialogSubmitted();
        }
        dialog.dismiss();
      }
    });

    // Cancel closes without calling the callback, unlike OK.
    btnCancel.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dialog.dismiss();
      }
    });

    dialog.show();
  }

  /**
   * Shows an Alert custom dialog
   *
   * @param activity      - activity which is called from
   * @param startDateTime - start date time
   * @param onDialogEvent event fired when the button is pressed with the check box checked
   */
  public void showAlertWithCheckBox(Context activity, String startDateTime, final DialogResult onDialogEvent) {

    final Dialog dialog = new Dialog(activity);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setContentView(R.layout.custom_custom_dialog);

    // The cast assumes the context is an Activity; passing an application or service context
    // throws ClassCastException here.
    AppManager.getInstance().initScreenWidthAndHeight((Activity) activity);
    // Width is the screen width minus 40dp, e.g. 1080px minus 120px at density 3 gives 960px;
    // height follows the content.
    dialog.getWindow().setLayout((int) (AppManager.getInstance().screenWidth - AppManager.getInstance().pxFromDp(40)), ViewGroup.LayoutParams.WRAP_CONTENT);

    String title = String.format(activity.getString(R.string.txt_reconfirm_dialog_title), startDateTime);
    ((TextView) dialog.findViewById(R.id.titleTxt)).setText(title);
    final CheckBox checkBox = (CheckBox) dialog.findViewById(R.id.checkbox);
    // The layout's cancel button is the confirming button here, and there is no separate cancel,
    // so the dialog only closes by a checked press or by back or outside touch.
    Button btnOk = (Button) dialog.findViewById(R.id.btnCancel);

    btnOk.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // A press with the box unchecked does nothing and leaves the dialog open.
        if (checkBox.isChecked()) {
          if (onDialogEvent != null) {
            onDialogEvent.onDialogSubmitted();
          }
          dialog.dismiss();
        }
      }
    });

    dialog.show();
  }

  /**
   * Shows an alert in a custom dialog
   *
   * @param activity      For context only
   * @param title         Title of the dialog, hidden when empty
   * @param message       Message of the dialog, hidden when empty
   * @param onDialogEvent Event fired when the dialog is dismissed
   */
  public void showAlert(Context activity, String title, String message, final DialogResult onDialogEvent) {
    final Dialog dialog = new Dialog(activity);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setContentView(R.layout.custom_dialog);

    // Null title or message throws a NullPointerException; pass an empty string to hide the view.
    if (title.isEmpty()) {
      dialog.findViewById(R.id.titleTxt).setVisibility(View.GONE);
    } else {
      ((TextView) dialog.findViewById(R.id.titleTxt)).setText(title);
    }

    if (message.isEmpty()) {
      dialog.findViewById(R.id.messageTxt).setVisibility(View.GONE);
    } else {
      ((TextView) dialog.findViewById(R.id.messageTxt)).setText(message);
    }

    dialog.findViewById(R.id.btnOk).setVisibility(View.GONE);
    Button btnCancel = (Button) dialog.findViewById(R.id.btnCancel);

    // The cancel button is restyled as the single OK button, since the real OK button is hidden
    // above.
    btnCancel.setBackgroundResource(R.color.dark_green_header);
    btnCancel.setText(R.string.mdtp_ok);
    btnCancel.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dialog.dismiss();
      }
    });

    // The callback is tied to dismissal, not to the button, so back press and outside touch also
    // fire it.
    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialog) {
        if (onDialogEvent != null) {
          onDialogEvent.onDialogSubmitted();
        }
      }
    });

    dialog.show();
  }
}
