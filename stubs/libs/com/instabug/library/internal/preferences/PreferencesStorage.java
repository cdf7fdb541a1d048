// Stub: part of the plain stand-in of the Instabug SDK (com.instabug.library.internal.preferences),
// replacing the served instabug-core 9.1.4, which has no PreferencesStorage. Named SharedPreferences;
// a missing long reads as 0, a missing string as null.
package com.instabug.library.internal.preferences;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesStorage {

    private final SharedPreferences preferences;

    public PreferencesStorage(Context context, String name) {
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public void putLong(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    public long getLong(String key) {
        return preferences.getLong(key, 0L);
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public String getString(String key) {
        return preferences.getString(key, null);
    }
}
