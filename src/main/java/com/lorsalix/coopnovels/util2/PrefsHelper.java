package com.lorsalix.coopnovels.util2;

import android.content.Context;
import android.content.SharedPreferences;

import com.lorsalix.coopnovels.view.CoopApplication;

import java.util.Set;
import java.util.TreeSet;

/**
 * The app's one settings store, a SharedPreferences file. CoopApplication opens it at start and
 * getInstance() hands out that same object.
 */
public class PrefsHelper {
    private static final String PREFS_NAME = "coopnovels";

    private static PrefsHelper instance;
    private SharedPreferences prefs;

    public PrefsHelper() {
    }

    public void openPrefs() {
        prefs = CoopApplication.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns the object CoopApplication opened. Only a call that comes before the application's
     * onCreate gets a second object, and that one opens the same file.
     */
    public static synchronized PrefsHelper getInstance() {
        PrefsHelper appPrefs = CoopApplication.getInstance().getPrefs();
        if (appPrefs != null) {
            return appPrefs;
        }
        if (instance == null) {
            instance = new PrefsHelper();
            instance.openPrefs();
        }
        return instance;
    }

    public String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public int getInt(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    public void putInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public float getFloat(String key, float defValue) {
        return prefs.getFloat(key, defValue);
    }

    public void putFloat(String key, float value) {
        prefs.edit().putFloat(key, value).apply();
    }

    /**
     * Returns a copy of the stored set, so a caller may change it and put it back.
     */
    public Set<String> getStringSet(String key, Set<String> defValues) {
        Set<String> values = prefs.getStringSet(key, null);
        return values == null ? defValues : new TreeSet<String>(values);
    }

    public void putStringSet(String key, Set<String> values) {
        prefs.edit().putStringSet(key, values).apply();
    }

    public void remove(String key) {
        prefs.edit().remove(key).apply();
    }
}
