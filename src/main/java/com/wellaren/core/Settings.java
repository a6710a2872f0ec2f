package com.wellaren.core;

import android.content.Context;
import android.preference.PreferenceManager;

public class Settings {

    private final Context context;

    public Settings(Context context) {
        this.context = context;
    }

    public boolean isWifiOnly() {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("WifiOnly", false);
    }
}
