/*
 * Lazily created singleton that wraps one private SharedPreferences file, named after the package
 * plus "_preferences" and opened through the application context. Getters fall back either to
 * fixed defaults ("" for getString, -1 for getLong) or to defaults passed by the caller. Every put
 * commits asynchronously with apply().
 */
package app.lock.core;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsHelper {
	private static SharedPreferences sharedPreferences;
	private static PrefsHelper instance;

	private PrefsHelper(Context context) {
		if(sharedPreferences == null)
			sharedPreferences = context.getApplicationContext()
				.getSharedPreferences(context.getPackageName() + "_preferences",
						Context.MODE_PRIVATE);
	}

	/**
	 * Only the first Context passed in is used to open the preferences. Later calls return the
	 * same instance whatever their argument.
	 */
	public static PrefsHelper getInstance(Context context) {
		if (null == instance) {
			instance = new PrefsHelper(context);
		}
		return instance;
	}

	public String getString(String key) {
		return sharedPreferences.getString(key, "");
	}

	public String getStringWithDefault(String key, String defVal) {
		return sharedPreferences.getString(key, defVal);
	}

	public void putString(String key, String value) {
		// apply() updates the in-memory values at once and writes to disk in the background, so a
		// get that follows sees the new value.
		sharedPreferences.edit().putString(key, value).apply();
	}

	public int getInt(String key, int defaultValue) {
		return sharedPreferences.getInt(key, defaultValue);
	}

	public void putInt(String key, int value) {
		sharedPreferences.edit().putInt(key, value).apply();
	}

	public long getLong(String key) {
		return sharedPreferences.getLong(key, -1);
	}

	public long getLongOr(String key, long orVal) {
		return sharedPreferences.getLong(key, orVal);
	}

	public void putLong(String key, long value) {
		sharedPreferences.edit().putLong(key, value).apply();
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		return sharedPreferences.getBoolean(key, defaultValue);
	}

	public void putBoolean(String key, boolean value) {
		sharedPreferences.edit().putBoolean(key, value).apply();
	}

}
