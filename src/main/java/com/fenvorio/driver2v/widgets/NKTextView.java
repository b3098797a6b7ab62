package com.fenvorio.driver2v.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import com.fenvorio.driver2v.R;

/**
 * A TextView that reads the ttf_name attribute through the NKTextView styleable and applies that
 * font from assets/fonts, loaded through the shared Typefaces cache.
 */
public class NKTextView extends TextView {
    String ttfName;
    public NKTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = null;
        try {
            a = getContext().obtainStyledAttributes(attrs, R.styleable.NKTextView);
            ttfName = a.getString(R.styleable.NKTextView_ttf_name);
        } finally {
            // Recycling in finally returns the TypedArray even if reading the attribute throws.
            if (a != null)
                a.recycle();
        }

        init();
    }

    private void init() {
        setTypeface(Typefaces.get(getContext(), ttfName));
    }
}
