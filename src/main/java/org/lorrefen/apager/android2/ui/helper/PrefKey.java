package org.lorrefen.apager.android2.ui.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Reads the default preferences by the string resource that holds the key, e.g.
 * R.string.pref_key_timeout.
 */
public class PrefKey {

    private final Context context;
    private final SharedPreferences prefs;

    public PrefKey(Context context) {
        this.context = context;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * @return the stored value, or null when none is stored
     */
    public String getString(int keyResId) {
        return getString(keyResId, null);
    }

    public String getString(int keyResId, String defaultValue) {
        return prefs.getString(context.getString(keyResId), defaultValue);
    }

    public boolean getBoolean(int keyResId) {
        return getBoolean(keyResId, false);
    }

    public boolean getBoolean(int keyResId, boolean defaultValue) {
        return prefs.getBoolean(context.getString(keyResId), defaultValue);
    }

    public SharedPreferences.Editor getEditor() {
        return prefs.edit();
    }
}
