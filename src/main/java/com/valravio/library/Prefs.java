/*
 * A static facade over two key-value stores: the app's default SharedPreferences and a pluggable
 * PrefsBackend. The plain getters and setters use SharedPreferences, and the Backend-named ones
 * delegate to the backend. Both static fields start null, so init must run before any other
 * method, or the call throws a NullPointerException.
 */
package com.valravio.library;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public abstract class Prefs {

    public interface PrefsBackend {
        void putString(String key, String value);

        void putBoolean(String key, boolean value);

        void putLong(String key, long value);

        String getString(String key);

        boolean getBoolean(String key, boolean defValue);

        long getLong(String key);

        int getInt(String key, int defaultValue);

        void putInt(String key, int value);
    }

    protected static PrefsBackend backend;

    protected static SharedPreferences preferences;

    /**
     * A later call replaces both stores for every caller, because the fields are static.
     */
    public static void init(final Context context, PrefsBackend backend) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        Prefs.backend = backend;
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    public static boolean getBackendBoolean(String key, boolean defValue) {
        return backend.getBoolean(key, defValue);
    }

    public static void putBoolean(String key, boolean value) {
        // commit writes synchronously before returning, so the value is stored once this method
        // ends.
        preferences.edit().putBoolean(key, value).commit();
    }

    public static void putBackendBoolean(String key, boolean value) {
        backend.putBoolean(key, value);
    }

    public static int getBackendInt(String key, int defaultValue) {
        return backend.getInt(key, defaultValue);
    }

    public static void putBackendInt(String key, Integer value) {
        // Unboxing means a null value throws a NullPointerException here before the backend is
        // reached.
        backend.putInt(key, value.intValue());
    }

    public static String getString(String key) {
        // Returns null when the key is absent.
        return preferences.getString(key, null);
    }

    public static String getBackendString(String key) {
        return backend.getString(key);
    }

    public static void putString(String key, String value) {
        preferences.edit().putString(key, value).commit();
    }

    public static void putBackendString(String key, String value) {
        backend.putString(key, value);
    }

    public static long getBackendLong(String key) {
        return backend.getLong(key);
    }

    public static void putBackendLong(String key, long value) {
        backend.putLong(key, value);
    }
}
