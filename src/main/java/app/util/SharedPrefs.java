/*
 * Typed reads and writes on the app's default SharedPreferences, one key at a time. Each put opens
 * an editor and calls apply, so the in-memory value changes at once while the disk write happens
 * in the background. Each get returns the given default when the key is absent.
 */
package app.util;

import android.content.Context;
import android.preference.PreferenceManager;

public class SharedPrefs {
	public static void putString(Context context, String key, String value) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).apply();
	}

	public static String getString(Context context, String key, String defaultValue) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue);
	}

	public static void putInt(Context context, String key, int value) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(key, value).apply();
	}

	/**
	 * Reading a key that was stored under another type throws ClassCastException, as
	 * SharedPreferences does.
	 */
	public static int getInt(Context context, String key, int defaultValue) {
		return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, defaultValue);
	}

	public static void putLong(Context context, String key, long value) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(key, value).apply();
	}

	public static long getLong(Context context, String key, long defaultValue) {
		return PreferenceManager.getDefaultSharedPreferences(context).getLong(key, defaultValue);
	}

	public static void putBoolean(Context context, String key, boolean value) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).apply();
	}

	public static boolean getBoolean(Context context, String key, boolean defaultValue) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defaultValue);
	}
}
