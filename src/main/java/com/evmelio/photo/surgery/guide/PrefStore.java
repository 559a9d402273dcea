package com.evmelio.photo.surgery.guide;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's boolean flags (intro seen, help seen, unlocked templates, ...), kept in its preferences.
 */
public class PrefStore {
    private final SharedPreferences prefs;

    public PrefStore(Context context) {
        prefs = context.getSharedPreferences("pref_store", Context.MODE_PRIVATE);
    }

    public boolean getBoolean(String key) {
        return prefs.getBoolean(key, false);
    }

    public void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }
}
