package com.fenvorio.driver2v.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.util.Hashtable;

/**
 * Loads fonts from assets/fonts and keeps them in one process-wide static table, so each font name
 * is read from assets at most once while loads succeed.
 */
public class Typefaces {
    private static final String TAG = "Info";
    private static final Hashtable<String, Typeface> cache = new Hashtable<String, Typeface>();
    public static Typeface get(Context c, String assetPath) {
        // A null or empty name returns null without touching the assets.
        if (assetPath == null || assetPath.length() == 0) return null;
        // The lock covers both the check and the put, so two threads cannot load the same font
        // twice.
        synchronized (cache) {
            if (!cache.containsKey(assetPath)) {
                try {
                    Typeface t = Typeface.createFromAsset(c.getAssets(), "fonts/" + assetPath);
                    cache.put(assetPath, t);
                } catch (Exception e) {
                    Log.e(TAG, "Could not get typeface '" + assetPath
                            + "' because " + e.getMessage());
                    // A failed load is not cached, so the next call for that name tries again.
                    return null;
                }
            }
            return cache.get(assetPath);
        }
    }
}
