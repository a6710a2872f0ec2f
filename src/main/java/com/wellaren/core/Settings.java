/*
 * Reads user choices from the app's default SharedPreferences.
 */
package com.wellaren.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Settings {

    private final SharedPreferences preferences;

    public Settings(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public boolean isWifiOnly() {
        // False until the user sets it, so downloads may use any network by default.
        return preferences.getBoolean("WifiOnly", false);
    }
}
