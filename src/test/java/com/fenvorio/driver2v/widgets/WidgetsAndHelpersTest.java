/*
 * Checks the cached font lookup, the edit text that keeps a currency suffix, the alert and
 * progress dialogs, and the JSON helper's fallbacks. setUp builds a fresh LoginActivity for each
 * test, and every test uses it as its Context or borrows its email field.
 */
package com.fenvorio.driver2v.widgets;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.fenvorio.driver2v.R;
import com.fenvorio.driver2v.activities.LoginActivity;
import com.fenvorio.driver2v.dialog.MaterialProgressDialog;
import com.fenvorio.driver2v.helpers.DialogManager;
import com.fenvorio.driver2v.helpers.JsonParser;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The widgets and helpers the screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsAndHelpersTest {

    private LoginActivity activity;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so its views are inflated
        // before each test.
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    @Test
    public void layoutFontsComeFromAssetsOnce() {
        assertNotNull(Typefaces.get(activity, activity.getString(R.string.Roboto_Light)));
        // assertSame requires Typefaces.get to return one cached instance per name, and the
        // layout's field must use that same instance.
        assertSame(Typefaces.get(activity, activity.getString(R.string.Roboto_Light)), activity.email_et.getTypeface());
        // An asset that does not exist yields null rather than an exception.
        assertNull(Typefaces.get(activity, "missing.ttf"));
    }

    @Test
    public void editTextKeepsItsPrefix() {
        // The login email field is itself an NKEditText, so it is reused here.
        NKEditText price = (NKEditText) activity.email_et;
        price.setCurrencyPrefix(" $", null);
        price.setText("12");
        // The prefix is placed after the digits: "12" becomes "12 $", getTextWithoutPrefix strips
        // it back to "12", and the cursor stays at 2, before the suffix.
        assertEquals("12 $", price.getText().toString());
        assertEquals("12", price.getTextWithoutPrefix());
        assertEquals(2, price.getSelectionEnd());

        NKEditText plain = new NKEditText(activity, null);
        plain.setCurrencyPrefix("", null);
        plain.setText("12");
        // With an empty prefix, clearing the text must leave an empty string, not a leftover
        // prefix.
        plain.setText("");
        assertEquals("", plain.getText().toString());
    }

    @Test
    public void alertHidesEmptyPartsAndReportsItsDismissal() {
        final boolean[] submitted = {false};
        DialogManager.getInstance().showAlert(activity, "", "Message", () -> submitted[0] = true);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // An empty title hides the title view entirely.
        assertEquals(View.GONE, dialog.findViewById(R.id.titleTxt).getVisibility());
        assertEquals("Message", ((TextView) dialog.findViewById(R.id.messageTxt)).getText().toString());
        dialog.findViewById(R.id.btnCancel).performClick();
        // The looper is drained before the check, so a callback posted to the main thread still
        // counts.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(submitted[0]);
    }

    @Test
    public void progressDialogCannotBeCancelled() {
        MaterialProgressDialog dialog = MaterialProgressDialog.getProgressDialog(activity);
        dialog.show();
        // Back must not dismiss the progress dialog.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
    }

    @Test
    public void jsonParserFallsBackInsteadOfThrowing() throws Exception {
        JSONObject obj = JsonParser.createObject("{\"one\":{\"id\":1},\"flag\":1,\"none\":null}");
        // "one" holds an object, not an array, yet getArray returns a one-element array.
        assertEquals(1, JsonParser.getArray(obj, "one").length());
        // A numeric 1 reads as true.
        assertTrue(JsonParser.getBoolean(obj, "flag"));
        // A key whose value is an explicit null counts as absent.
        assertFalse(JsonParser.hasKey(obj, "none"));
        // A missing int falls back to -1.
        assertEquals(-1, JsonParser.getInt(obj, "missing"));
        // Text that fails to parse gives an empty object instead of an exception.
        assertEquals(0, JsonParser.createObject("not json").length());
    }
}
