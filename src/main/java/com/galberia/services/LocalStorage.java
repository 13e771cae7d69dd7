/*
 * Wraps one private SharedPreferences file for string values. Every instance opens the same named
 * file through the application context, so all instances share data, and a value written through
 * one is read through another.
 */
package com.galberia.services;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Values the app keeps on the device, in the application's SharedPreferences.
 */
public class LocalStorage {

    private static final String PREFERENCES_NAME = "LocalStorage";

    private final SharedPreferences preferences;

    private LocalStorage(Context context) {
        this.preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Always the storage of the given context's application.
     */
    public static LocalStorage getInstance(Context context) {
        // The application context keeps the wrapper from holding an activity alive; each call
        // builds a new wrapper over the same file.
        return new LocalStorage(context.getApplicationContext());
    }

    /**
     * Returns "" when nothing is stored under the key.
     */
    public String getString(String key) {
        return preferences.getString(key, "");
    }

    public void putString(String key, String value) {
        // apply updates memory at once and writes to disk in the background, so a following
        // getString already sees the value.
        preferences.edit().putString(key, value).apply();
    }

    public void remove(String key) {
        // After removal, getString returns an empty string, the same as for a key that was never
        // set.
        preferences.edit().remove(key).apply();
    }
}
