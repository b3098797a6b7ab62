package com.lanviza.library.http;

import android.util.Log;

import com.lanviza.Constants;

import java.io.IOException;

/**
 * Hears how a request ended; this one logs it.
 */
public class ResponseHandler {

    /**
     * Runs on the request thread for every status code, including 4xx and 5xx; only I/O errors
     * reach onFailure.
     */
    public void onResponse(int status) {
        Log.d(Constants.LOG_TAG, "Server replied " + status);
    }

    public void onFailure(IOException e) {
        Log.w(Constants.LOG_TAG, "Request failed", e);
    }
}
