package com.lanviza.library.http;

import android.net.Uri;

/**
 * A request's form parameters, in the order they were added.
 */
public class RequestParams {

    private final StringBuilder form = new StringBuilder();

    public void put(String key, String value) {
        if (form.length() > 0) {
            form.append('&');
        }
        // Keys and values are percent-encoded so that & or = inside them cannot split pairs, and
        // duplicate keys are kept in order.
        form.append(Uri.encode(key)).append('=').append(Uri.encode(value));
    }

    /**
     * The parameters as an application/x-www-form-urlencoded body.
     */
    public String toFormBody() {
        return form.toString();
    }
}
