package com.lanviza.localization;

import android.app.Activity;

public class Translators {

    /**
     * The library's texts are written in English and no other language ships with it, so they
     * pass through as written.
     */
    public static Translator forActivity(Activity activity) {
        // Returns a new instance on every call, and its output always equals its input.
        return new Translator() {
            @Override
            public String translate(String text) {
                return text;
            }
        };
    }
}
