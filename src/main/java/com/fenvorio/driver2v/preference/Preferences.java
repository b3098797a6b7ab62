/*
 * Keeps strings in SharedPreferences, where each preference file has the same name as the single
 * key stored in it. A separate boolean flag lives in a file named "fcmToken".
 */
package com.fenvorio.driver2v.preference;

import android.content.Context;
import android.content.SharedPreferences;

public class Preferences {
    /**
     * Each method reassigns this field before using it, so it only ever points to the last file
     * opened.
     */
    SharedPreferences sharedPreferences;
    Context context;

    public Preferences(Context context) {
        this.context = context;
    }

    public void save(String json, String preferenceName) {
        sharedPreferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(preferenceName, json);
        // commit writes synchronously, so a load right after a save reads the new value.
        editor.commit();
    }

    public String load(String preferenceName) {
        sharedPreferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        if (sharedPreferences.contains(preferenceName)) {
            return sharedPreferences.getString(preferenceName, "");
        }
        // null means nothing was saved under this name, or it was removed; a stored empty string
        // comes back as "".
        return null;
    }

    public void remove(String preferenceName) {
        sharedPreferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        // clear wipes the whole file named preferenceName, which holds only the one key that save
        // writes there.
        sharedPreferences.edit().clear().commit();
    }

    public void saveFirebasePref(boolean enabledComplete) {
        sharedPreferences = context.getSharedPreferences("fcmToken", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("fcmToken", enabledComplete);
        // apply updates memory at once and writes to disk later, so getFirebasePref sees the value
        // immediately.
        editor.apply();
    }

    public boolean getFirebasePref() {
        sharedPreferences = context.getSharedPreferences("fcmToken", Context.MODE_PRIVATE);
        if (sharedPreferences.contains("fcmToken")) {
            return sharedPreferences.getBoolean("fcmToken", false);
        } else {
            // A flag that was never saved reads as false, the same as one saved as false.
            return false;
        }
    }
}
