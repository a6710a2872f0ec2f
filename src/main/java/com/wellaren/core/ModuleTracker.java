package com.wellaren.core;

import android.content.Context;
import android.content.SharedPreferences;

/** Counts the opens of each module by its guid. */
public class ModuleTracker {

    private final SharedPreferences opens;

    public ModuleTracker(Context context) {
        opens = context.getSharedPreferences("ModuleOpens", Context.MODE_PRIVATE);
    }

    public void track(String guid) {
        opens.edit().putInt(guid, opens.getInt(guid, 0) + 1).apply();
    }
}
