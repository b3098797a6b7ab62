package com.lanviza.library.http;

import android.net.Uri;

/**
 * A request's form parameters, in the order they were added.
 */
public class g {

    private final StringBuilder form = new StringBuilder();

    public void a(String key, String value) {
        if (form.length() > 0) {
            form.append('&');
        }
        form.append(Uri.encode(key)).append('=').append(Uri.encode(value));
    }

    /**
     * The parameters as an application/x-www-form-urlencoded body.
     */
    public String b() {
        return form.toString();
    }
}
