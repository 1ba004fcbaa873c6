/*
 * Wraps the app's default SharedPreferences in one lazily created shared instance and offers typed
 * get and put calls for boolean, string and int values. Reads go straight to the preferences.
 * Every put goes through the single Editor made in the constructor and commits at once, so the
 * value is stored when the call returns. The nested Key class holds the key strings that callers
 * pass in.
 */
package com.lanmedex.sdp.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferenceUtils {

	private SharedPreferences mPreferences;
	private SharedPreferences.Editor mEditor;
	/**
	 * Set on the first getDefaultInstance call and reused after that, so any Context passed on
	 * later calls is ignored.
	 */
	public static PreferenceUtils mPreferenceUtil;

	private PreferenceUtils(Context context) {
		mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		mEditor = mPreferences.edit();
	}

	public static PreferenceUtils getDefaultInstance(Context context) {
		if (mPreferenceUtil == null) {
			mPreferenceUtil = new PreferenceUtils(context);
		}
		return mPreferenceUtil;
	}

	public boolean getBoolean(String key, boolean defValue) {
		return mPreferences.getBoolean(key, defValue);
	}

	public void putBoolean(String key, boolean value) {
		// commit() writes synchronously and returns whether the write succeeded; these put methods
		// discard that result.
		mEditor.putBoolean(key, value).commit();
	}

	public String getString(String key, String defaultValue) {
		return mPreferences.getString(key, defaultValue);
	}

	public void putString(String key, String value) {
		mEditor.putString(key, value).commit();
	}
	
	public int getInt(String key, int defaultValue){
		return mPreferences.getInt(key, defaultValue);
	}
	
	public void putInt(String key, int value) {
		mEditor.putInt(key, value).commit();
	}
	
	public static class Key {

		public static final String PREF_USER_OBJECT = "pref_user_object";
		public static final String USER_NAME_STR = "username";
		public static final String PASSWORD_STR = "password";
		public static final String USER_DOMAIN_STR = "userDomain";
		public static final String SETTINGS_STR = "settings";
		public static final String SYNC_DATE_STR = "syncDate_";
		public static final String DOWNLOAD_DATE_STR = "downloadDate_";
		public static final String UPLOAD_DATE_STR = "uploadDate_";
		public static final String VERSION_CODE_INT = "versionCode";
		public static final String LOCALE_STR = "Locale";
		public static final String PREF_IS_SYNCING = "pref_is_syncing";
		public static final String PREF_CURRENT_JOB_SYNC_ID = "pref_current_job_sync_id";
	}



}
