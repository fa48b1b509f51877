/*
 * Static accessors over the app's shared preferences, each reading or writing one fixed key
 * through the PrefsHelper singleton, with the fallback value given at the call site. The locked
 * application list is also held in a static array. setApplicationList fills that array and stores
 * the joined string. getApplicationArray splits the stored string only while the array is still
 * null. Turning intruder selfie on also clears the intruder badge flag.
 */
package app.lock.core;

import android.content.Context;
import android.util.Log;

public class AppSettings {
	/**
	 * Split form of the stored application list. It is null until setApplicationList or the first
	 * getApplicationArray call fills it, and nothing in this class sets it back to null.
	 */
	private static String[] cachedApplications;


	public static void setDefaultKeypadType(Context context, int keypadType) {
		PrefsHelper.getInstance(context).putInt("default_keypad_type", keypadType);
	}

	public static int getDefaultKeypadType(Context context) {
		// Falls back to 1 when no keypad type has been saved.
		return PrefsHelper.getInstance(context).getInt("default_keypad_type", 1);
	}


	public static void setGesturePassword(Context context, String pattern) {
		PrefsHelper.getInstance(context).putString("gesture_password", pattern);
	}

	/**
	 * Returns an empty string rather than null when no pattern has been saved, because
	 * PrefsHelper.getString defaults to "".
	 */
	public static String getGesturePassword(Context context) {
		return PrefsHelper.getInstance(context).getString("gesture_password");
	}

	public static void setNumberPassword(Context context, String pin) {
		PrefsHelper.getInstance(context).putString("number_password", pin);
	}

	public static String getNumberPassword(Context context) {
		return PrefsHelper.getInstance(context).getString("number_password");
	}

	public static void setApplyThemeId(Context context, String themeId) {
		PrefsHelper.getInstance(context).putString("apply_theme_id", themeId);
	}

	public static String getApplyThemeId(Context context) {
		// Without a saved id the theme is "N_0", the same id ThemeStorage writes before sending
		// the user to set a password.
		return PrefsHelper.getInstance(context).getStringWithDefault("apply_theme_id", "N_0");
	}

	public static void setQuestion(Context context, int question) {
		PrefsHelper.getInstance(context).putInt("question", question);
	}

	public static int getQuestion(Context context) {
		// Reads -1 when no question has been stored.
		return PrefsHelper.getInstance(context).getInt("question", -1);
	}

	public static void setAnswer(Context context, String answer) {
		PrefsHelper.getInstance(context).putString("answer", answer);
	}

	public static String getAnswer(Context context) {
		return PrefsHelper.getInstance(context).getString("answer");
	}

	/**
	 * Each name is followed by ";", so ["a","b"] is stored as "a;b;". Splitting drops the trailing
	 * empty piece and gives back ["a","b"]. A name that itself contains ";" comes back as two
	 * entries.
	 */
	public static void setApplicationList(Context context, String[] applicationNames) {
		StringBuilder sb = new StringBuilder();
		for (String str : applicationNames) {
			sb.append(str).append(";");
		}
		// The cache is refreshed before the write, so getApplicationArray returns the new list at
		// once without reading preferences again.
		cachedApplications = sb.toString().split(";");
		PrefsHelper.getInstance(context).putString("application_list", sb.toString());
	}

	public static String getApplicationList(Context context) {
		Log.e("getLockApp=====",PrefsHelper.getInstance(context).getString("application_list"));
		return PrefsHelper.getInstance(context).getString("application_list");
	}

	/**
	 * Splits the stored list only on the first call. When nothing has been stored the string is
	 * "", and the result is a one-element array holding an empty string.
	 */
	public static String[] getApplicationArray(Context context) {
		if (null == cachedApplications) {
			cachedApplications = getApplicationList(context).split(";");
		}
		return cachedApplications;
	}

	public static void setServiceEnabled(Context context, boolean enable) {
		PrefsHelper.getInstance(context).putBoolean("service_enable", enable);
	}

	public static boolean isServiceEnabled(Context context) {
		// The service counts as enabled unless it has been stored as false.
		return PrefsHelper.getInstance(context).getBoolean("service_enable", true);
	}

	public static boolean isUninstallLock(Context context) {
		return PrefsHelper.getInstance(context).getBoolean("uninstall_lock", false);
	}
	
	/**
	 * The timeout is stored as a string. A missing key reads as "", which parseInt rejects, so the
	 * result falls back to 0, as it does for any non-numeric text.
	 */
	public static int getRelockTimeout(Context context){
		int timeout = 0;
		String  strTimeout =  PrefsHelper.getInstance(context).getString("relock_timeout");
		try{
			timeout = Integer.parseInt(strTimeout);
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return timeout;
	}
	
	public static boolean isDisplayHint(Context context){
		return PrefsHelper.getInstance(context).getBoolean("display_hint", true);
	}

	public static void setIntruderSelfie(Context context, boolean isEnable) {
		PrefsHelper.getInstance(context).putBoolean("intruder_selfie", isEnable);
		// Turning the selfie feature on clears the intruder badge; turning it off leaves the badge
		// untouched.
		if(isEnable)
			setBadgeIntruder(context, !isEnable);
	}

	public static boolean isIntruderSelfie(Context context){
		return PrefsHelper.getInstance(context).getBoolean("intruder_selfie", true);
	}

	public static void setVersionCode(Context context, int code) {
		PrefsHelper.getInstance(context).putInt("version_code", code);
	}

	public static void setBadgeIntruder(Context context, boolean isBadgeIntruder) {
		PrefsHelper.getInstance(context).putBoolean("badge_intruder", isBadgeIntruder);
	}

	public static int getQuickFullAdCount(Context context){
		return PrefsHelper.getInstance(context).getInt("quick_full_ad_count", 0);
	}

	public static int getQuickReFullAdCount(Context context){
		return PrefsHelper.getInstance(context).getInt("quick_re_full_ad_count", 0);
	}

	public static void setQuickFullAdCount(Context context, int count){
		PrefsHelper.getInstance(context).putInt("quick_full_ad_count", count);
	}

	public static void setQuickReFullAdCount(Context context, int count){
		PrefsHelper.getInstance(context).putInt("quick_re_full_ad_count", count);
	}

	/**
	 * PrefsHelper.getLong defaults to -1, so an unset ad time reads as -1, unlike the launch and
	 * install times below, which default to 0.
	 */
	public static long getQuickReFullAdTime(Context context){
		return PrefsHelper.getInstance(context).getLong("quick_re_full_ad_time");
	}

	public static long getQuickFullAdTime(Context context){
		return PrefsHelper.getInstance(context).getLong("quick_full_ad_time");
	}

	public static void setQuickFullAdTime(Context context, long time){
		PrefsHelper.getInstance(context).putLong("quick_full_ad_time", time);
	}

	public static void setQuickReFullAdTime(Context context, long time){
		PrefsHelper.getInstance(context).putLong("quick_re_full_ad_time", time);
	}

	public static boolean isLockScreenSwitch(Context context){
		return PrefsHelper.getInstance(context).getBoolean("lock_screen_switch", true);
	}

	public static boolean isFingerprintSwitch(Context context){
		return PrefsHelper.getInstance(context).getBoolean("fingerprint_switch", false);
	}

	public static long getLastAutoShowActivityTime(Context context){
		return PrefsHelper.getInstance(context).getLongOr("last_auto_show_activity_time", 0L);
	}

	public static void setLastAutoShowActivityTime(Context context, long time){
		PrefsHelper.getInstance(context).putLong("last_auto_show_activity_time", time);
	}

	public static long getFirstInstallTime(Context context){
		return PrefsHelper.getInstance(context).getLongOr("first_install_time", 0L);
	}

	public static void setFirstInstallTime(Context context, long time){
		PrefsHelper.getInstance(context).putLong("first_install_time", time);
	}
}
