/*
 * Keeps a lazily built single store over the private "prefs" SharedPreferences file of the
 * application context, with boolean reads and boolean and string writes.
 */
package com.gardelia.kodi;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's saved settings, kept across launches in SharedPreferences. There is one store per
 * application.
 */
public class PrefsStore {
    private static PrefsStore instance;
    private final Context appContext;
    private final SharedPreferences preferences;

    private PrefsStore(Context appContext) {
        this.appContext = appContext;
        preferences = appContext.getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }

    public static synchronized PrefsStore getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // A different application context, such as the fresh one Robolectric gives each test, gets
        // a new store instead of one still bound to the old context's preferences.
        if (instance == null || instance.appContext != appContext) {
            instance = new PrefsStore(appContext);
        }
        return instance;
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public void putBoolean(String key, boolean value) {
        // apply() updates the in-memory values at once and writes to disk later, so a getBoolean
        // right after this sees the new value.
        preferences.edit().putBoolean(key, value).apply();
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }
}
