/*
 * Static helpers that read and write typed values in one private SharedPreferences file named
 * smart_pref. The file is opened through the application context on every call, so any Context can
 * be passed in. Each getter returns the given default when the key is absent, except getStringSet,
 * which returns null. Each setter commits synchronously and returns whether the write reached
 * storage. Three key constants name flags kept in the same file.
 */
package com.meldatra.cut.pref;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

public class SmartPref {
    private static final String PREF_NAME = "smart_pref";

    /**
     * These names are shared with callers, and whichever setter first writes a key decides the
     * type its getter must use.
     */
    public static final String KEY_ADS_ENABLED = "ads_enabled";
    public static final String KEY_AGREEMENT_SIGNED = "papers_agreed";
    public static final String KEY_SUPER_VIP = "super_vip";

    /**
     * Reading a key that was written with a different type throws ClassCastException.
     */
    public static int getInt(Context context, String key, int defaultVal) {
        SharedPreferences preferences = context.getApplicationContext()
                .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return preferences.getInt(key, defaultVal);
    }

    public static boolean setInt(Context context, String key, int value) {
        SharedPreferences.Editor editor = context.getApplicationContext()
                .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .edit();
        editor.putInt(key, value);
        // commit blocks the calling thread until the write finishes and reports false if it fails.
        return editor.commit();
    }

    public static long getLong(Context context, String key, long defaultVal) {
        SharedPreferences preferences = context.getApplicationContext()
                .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return preferences.getLong(key, defaultVal);
    }

    public static boolean setLong(Context context, String key, long value) {
        SharedPreferences.Editor editor = context.getApplicationContext()
                .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .edit();
        editor.putLong(key, value);
        return editor.commit();
    }

    public static boolean getBoolean(Context context, String key, boolean defaultVal) {
        SharedPreferences preferences = context.getApplicationContext()
                .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return preferences.getBoolean(key, defaultVal);
    }

    public static boolean setBoolean(Context context, String key, boolean value) {
        SharedPreferences.Editor editor = context.getApplicationContext()
                .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .edit();
        editor.putBoolean(key, value);
        return editor.commit();
    }

    public static String getString(Context context, String key, String defaultVal) {
        SharedPreferences preferences = context.getApplicationContext()
                .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return preferences.getString(key, defaultVal);
    }

    public static boolean setString(Context context, String key, String value) {
        SharedPreferences.Editor editor = context.getApplicationContext()
                .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .edit();
        editor.putString(key, value);
        return editor.commit();
    }

    /**
     * A null set is passed straight to the editor, with no check here.
     */
    public static boolean setStringSet(Context context, String key, Set<String> values) {
        SharedPreferences.Editor editor = context.getApplicationContext()
                .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .edit();
        editor.putStringSet(key, values);
        return editor.commit();
    }

    public static Set<String> getStringSet(Context context, String key) {
        SharedPreferences preferences = context.getApplicationContext()
                .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // Returns null, not an empty set, when the key is absent.
        return preferences.getStringSet(key, null);
    }
}
