/*
 * Static helpers that read and write single values in an app-private SharedPreferences file. The
 * plain get and put methods use the "sysconfig" file, while the From, To and Config variants take
 * a file name or fix it. Reads return the given default when a key is missing. Writes go through
 * apply, so the value is visible to readers at once and saved to disk in the background.
 */
package com.brinedor.superflashlight.util;

import android.content.Context;
import android.content.SharedPreferences;

// 系统参数存储
public class SysConfig {

	/**
	 * The default file, used by getPrefs, the Config methods and remove.
	 */
	public static final String PREFS_NAME = "sysconfig";

	public static SharedPreferences getPrefs(Context c) {
		return c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static boolean getBoolean(Context c, String key, boolean defaultValue) {
		return getPrefs(c).getBoolean(key, defaultValue);
	}

	public static void putBoolean(Context c, String key, boolean value) {
		SharedPreferences.Editor prefEdit = getPrefs(c).edit();
		prefEdit.putBoolean(key, value);
		// apply returns without waiting for the disk write; later reads in this process still see
		// the new value.
		prefEdit.apply();
	}

	public static int getInt(Context c, String key, int defaultValue) {
		return getPrefs(c).getInt(key, defaultValue);
	}

	public static void putInt(Context c, String key, int value) {
		SharedPreferences.Editor prefEdit = getPrefs(c).edit();
		prefEdit.putInt(key, value);
		prefEdit.apply();
	}

	public static long getLong(Context c, String key, long defaultValue) {
		return getPrefs(c).getLong(key, defaultValue);
	}

	public static void putLong(Context c, String key, long value) {
		SharedPreferences.Editor prefEdit = getPrefs(c).edit();
		prefEdit.putLong(key, value);
		prefEdit.apply();
	}

	/**
	 * The third argument is the default returned when the key is absent, not a value to store.
	 */
	public static String getString(Context c, String key, String value) {
		return getPrefs(c).getString(key, value);
	}

	public static void putString(Context context, String key, String value) {
		SharedPreferences.Editor prefEdit = getPrefs(context).edit();
		prefEdit.putString(key, value);
		prefEdit.apply();
	}

	/**
	 * A missing key reads as false.
	 */
	public static boolean getBooleanFrom(Context c, String file, String key) {
		SharedPreferences prefs = c.getSharedPreferences(file, Context.MODE_PRIVATE);
		return prefs.getBoolean(key, false);
	}

	public static boolean getBooleanFromOrDefault(Context c, String file, String key, boolean defValue) {
		SharedPreferences prefs = c.getSharedPreferences(file, Context.MODE_PRIVATE);
		return prefs.getBoolean(key, defValue);
	}

	public static void putBooleanTo(Context c, String file, String key, boolean value) {
		SharedPreferences prefs = c.getSharedPreferences(file, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(key, value);
		editor.apply();
	}

	/**
	 * This reads the same file as getBoolean, so both see the same keys.
	 */
	public static boolean getBooleanConfig(Context c, String key, boolean defValue) {
		return getBooleanFromOrDefault(c, PREFS_NAME, key, defValue);
	}

	/**
	 * Writes to the same file and key as putBoolean.
	 */
	public static void putBooleanConfig(Context c, String key, boolean value) {
		putBooleanTo(c, PREFS_NAME, key, value);
	}

	public static void putStringTo(Context c, String file, String key, String value) {
		SharedPreferences prefs = c.getSharedPreferences(file, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(key, value);
		editor.apply();
	}

	/**
	 * A missing key reads as null.
	 */
	public static String getStringFrom(Context c, String file, String key) {
		SharedPreferences prefs = c.getSharedPreferences(file, Context.MODE_PRIVATE);
		return prefs.getString(key, null);
	}

	public static void removeFrom(Context c, String file, String key) {
		SharedPreferences prefs = c.getSharedPreferences(file, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove(key);
		editor.apply();
	}

	/**
	 * Removes the key only from the default file.
	 */
	public static void remove(Context c, String key) {
		removeFrom(c, PREFS_NAME, key);
	}

}
