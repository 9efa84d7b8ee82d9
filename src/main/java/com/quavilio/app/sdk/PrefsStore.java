/*
 * Thin wrapper over one SharedPreferences file holding string values. Each getInstance call builds
 * a new wrapper over the same file, so all instances see the same values.
 */
package com.quavilio.app.sdk;

import android.content.Context;
import android.content.SharedPreferences;

/** String values kept in the SharedPreferences named FpIdPrefs. */
class PrefsStore {
    private final SharedPreferences prefs;

    private PrefsStore(Context context) {
        prefs = context.getSharedPreferences(FpIdManager.PREFS_NAME, Context.MODE_PRIVATE);
    }

    static PrefsStore getInstance(Context context) {
        return new PrefsStore(context);
    }

    boolean contains(String key) {
        return prefs.contains(key);
    }

    String getString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    void putString(String key, String value) {
        // apply writes in the background: the value can be read at once in this process but may
        // not be on disk yet.
        prefs.edit().putString(key, value).apply();
    }

    void remove(String key) {
        prefs.edit().remove(key).apply();
    }
}
