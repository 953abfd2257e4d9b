/*
 * Stores and reads strings in the private preferences file "GPrint2Pug". Each getInstantiation
 * call makes a new wrapper around that same file.
 */
package com.quanovex.gprintnew;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 本地存储: keeps the printer list and the label editor's items across restarts
 */
public class SharedPreferencesUtil {
    private final SharedPreferences preferences;

    private SharedPreferencesUtil(Context context) {
        // The application context keeps no activity alive through this object.
        preferences = context.getApplicationContext().getSharedPreferences("GPrint2Pug", Context.MODE_PRIVATE);
    }

    public static SharedPreferencesUtil getInstantiation(Context context) {
        return new SharedPreferencesUtil(context);
    }

    /**
     * The value comes before the key, the reverse of SharedPreferences. apply() writes in the
     * background and does not report failures.
     */
    public void putString(String value, String key) {
        preferences.edit().putString(key, value).apply();
    }

    /**
     * Returns defValue when the key was never stored; the default again comes first.
     */
    public String getString(String defValue, String key) {
        return preferences.getString(key, defValue);
    }
}
