/*
 * Wraps one private SharedPreferences file behind a lazily created shared instance, giving typed
 * reads with defaults and writes of single values or Gson-encoded lists. initPreferences must run
 * with an Activity before any other method, because every read and write goes through the
 * preferences field, which stays null until then.
 */
package com.dalrelix.colorseverywhere.login;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dalrelix.colorseverywhere.util.AppConstants;

import java.lang.reflect.Type;
import java.util.List;

public class PreferenceStore {
	private static PreferenceStore instance;

	/**
	 * Defaults for the plain getters: a missing key reads as these values, so a missing key looks
	 * the same as a stored default unless containsKey is checked.
	 */
	static final String DEFAULT_STRING_VALUE = "";
	static final int DEFAULT_INT_VALUE = 0;
	static final boolean DEFAULT_BOOLEAN_VALUE = false;

	private SharedPreferences preferences;

	public static PreferenceStore getInstance() {
		if (instance == null)
			instance = new PreferenceStore();
		return instance;
	}

	public void initPreferences(Activity activity) {
		preferences = activity.getSharedPreferences(
				AppConstants.PreferenceNames.preferencesName,
				Context.MODE_PRIVATE);
	}

	/**
	 * Writes with commit, which blocks until the value is on disk, while the other setters use
	 * apply and persist in the background.
	 */
	public void putLong2(String aKey, long inValue) {
		preferences.edit().putLong(aKey, inValue).commit();
	}

	public void putInt2(String aKey, int inValue) {
		preferences.edit().putInt(aKey, inValue).apply();
	}

	public void putString2(String aKey, String inValue) {
		preferences.edit().putString(aKey, inValue).apply();
	}

	public void putBoolean2(String aKey, boolean inValue) {
		preferences.edit().putBoolean(aKey, inValue).apply();
	}

	/**
	 * Performs the same write as putInt and putInt2.
	 */
	public void putIntValue(String key, int value) {
		preferences.edit().putInt(key, value).apply();
	}

	public void putInt(String key, int value) {
		putInt2(key, value);
	}

	public void putString(String key, String value) {
		putString2(key, value);
	}

	public void putBoolean(String key, boolean value) {
		putBoolean2(key, value);
	}

	public long getLong(String key) {
		// The int default 0 is widened to long, so a missing timestamp reads as 0.
		return preferences.getLong(key, DEFAULT_INT_VALUE);
	}

	public int getInt(String key) {
		return preferences.getInt(key, DEFAULT_INT_VALUE);
	}

	public int getIntWithDefault(String key, int defaultValue) {
		return preferences.getInt(key, defaultValue);
	}

	public boolean getBoolean(String key) {
		return preferences.getBoolean(key, DEFAULT_BOOLEAN_VALUE);
	}

	public boolean getBooleanWithDefault(String key, boolean defaultValue) {
		return preferences.getBoolean(key, defaultValue);
	}

	public String getString(String key) {
		return preferences.getString(key, DEFAULT_STRING_VALUE);
	}

	public String getStringWithDefault(String key, String defaultValue) {
		return preferences.getString(key, defaultValue);
	}

	public boolean containsKey(String key) {
		return preferences.contains(key);
	}

	public void remove2(String key) {
		preferences.edit().remove(key).apply();
	}

	/**
	 * Stores the list as a JSON string, so reading the same key with getString returns that JSON
	 * text.
	 */
	public void putList(String aKey, List list) {
		Gson gson = new Gson();
		String json = gson.toJson(list);
		preferences.edit().putString(aKey, json).apply();
	}

	/**
	 * Returns null when the key is missing or holds an empty string; otherwise Gson rebuilds a
	 * List of the given element class from the JSON that putList wrote.
	 */
	public List getList(String aKey, Class type) {
		String json = preferences.getString(aKey, null);
		Type collectionType = TypeToken.getParameterized(List.class, type).getType();
		if (!TextUtils.isEmpty(json)) {
			Gson gson = new Gson();
			List objects = gson.fromJson(json, collectionType);
			return objects;
		}
		return null;
	}
}
