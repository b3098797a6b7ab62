package com.fenvorio.driver2v.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.TextView;

import com.fenvorio.driver2v.R;

/**
 * EditText that keeps currencyPrefix appended at the end of its text and holds the cursor before
 * it.
 */
public class NKEditText extends EditText {

    public interface NKEditTextDelegate {
        public void onTextChanged(CharSequence s, int start, int before, int count, NKEditText input);
        public void beforeTextChanged(CharSequence s, int start, int count, int after, NKEditText input);
        public void afterTextChanged(Editable editable, NKEditText input);
    }

    private String ttfName;

    TextWatcher watcher;
    NKEditTextDelegate listener;

    /**
     * False right after setText appends the prefix, so the afterTextChanged caused by that
     * internal edit is not passed to the listener; the next event resets it.
     */
    boolean semaphore = true;

    public NKEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        watcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (listener != null)
                    listener.onTextChanged(s, start, before, count, NKEditText.this);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (listener != null)
                    listener.beforeTextChanged(s, start, count, after, NKEditText.this);
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Emptied text is replaced by the prefix alone, so the field never goes fully
                // blank once a non-empty prefix is set.
                if (editable.length() == 0 && currencyPrefix.length() > 0)
                    NKEditText.this.setText(currencyPrefix);
                else {
                    if (listener != null && semaphore)
                        listener.afterTextChanged(editable, NKEditText.this);
                    if (!semaphore) semaphore = true;
                }
            }
        };

        TypedArray a = null;
        try {
            // The font file name under assets/fonts; null means the default typeface is kept.
            a = getContext().obtainStyledAttributes(attrs, R.styleable.NKTextView);
            ttfName = a.getString(R.styleable.NKTextView_ttf_name);
        } finally {
            if (a != null)
                a.recycle();
        }
        init();
    }

    private void init() {
        setTypeface(Typefaces.get(getContext(),ttfName));
    }

    /**
     * True when only the prefix remains, e.g. prefix " $" with text " $".
     */
    public boolean isEmpty() {
        return (getText().length() == currencyPrefix.length());
    }



    private String currencyPrefix = "";

    /**
     * The watcher is added on every call, so calling this twice registers it twice and events
     * reach the listener twice.
     */
    public void setCurrencyPrefix(String currencyPrefix, NKEditTextDelegate listener) {
        this.listener = listener;
        this.currencyPrefix = currencyPrefix;
        this.setText(currencyPrefix);
        this.addTextChangedListener(watcher);
    }

    /**
     * Strips the trailing prefix: "12 $" with prefix " $" gives "12".
     */
    public String getTextWithoutPrefix() {
        String text = getText().toString();
        return text.substring(0, text.length() - currencyPrefix.length());
    }

    /**
     * Stops the cursor or a selection end entering the prefix, keeping typing before it.
     */
    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        // Check that the text hasn't been tampered with prefix!
        if (currencyPrefix != null) {
            if (selEnd > getText().length() - currencyPrefix.length()) {
                // Put the cursor back to the end
                // Note that you shouldn't do anything time consuming here
                this.setSelection(getText().length() - currencyPrefix.length());
            }
        }
        super.onSelectionChanged(selStart, selEnd);
    }

    /**
     * Appends the prefix to non-empty text lacking it: "5" with prefix " $" becomes "5 $". This
     * runs during the super constructor too, when currencyPrefix is still null, hence the null
     * check.
     */
    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        // Make sure we keep the prefix in the text
        if (currencyPrefix != null && !text.toString().endsWith(currencyPrefix) && text.length() > 0) {
            semaphore = false;
            super.setText(text + currencyPrefix, type);
            // And place the cursor in the correct position
            setSelection(getText().length() - currencyPrefix.length());
        } else super.setText(text, type);
    }
}
