/*
 * Holds the tag that the library's log calls share.
 */
package com.lanviza;

public class Constants {

    public static final String LOG_TAG = "Lanviza";
}
