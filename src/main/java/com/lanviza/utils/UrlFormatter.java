package com.lanviza.utils;

import android.net.Uri;

public class UrlFormatter {

    /**
     * The address as shown in the log: without its query, which may carry keys.
     */
    public static String format(String url) {
        return Uri.parse(url).buildUpon().clearQuery().build().toString();
    }
}
