/*
 * Gives the device a persistent 32-character id and stores small flags, all in the app's default
 * SharedPreferences. getTestBirdUuid returns the saved id or, on first use, generates one from a
 * random UUID and saves it. The read-then-write is synchronized, so concurrent first calls cannot
 * produce two ids. Writes use commit, so the value is on disk when the call returns.
 */
package com.evtelin.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.evtelin.devicefinger.SdkPermissionManager;

import java.util.UUID;

public class TrackingUUID {
	public static final int KEY_SIZE = 32;
	public static String KEY_TESTBIRD_UUID = "testbirdUUID";
	public static String KEY_IS_FIRST_START = "isfirst";
	public static String KEY_IS_DEV_UPLOAD = "devhasupload";
	public static String KEY_GOOGLE_REF = "googleref";
	public static String KEY_UUID_DEFAULT = "UUID-NOT-DEFINED";
	/**
	 * Both paths are computed once, at class load, from the external storage directory.
	 */
	public static String KEY_PATH = Environment
			.getExternalStorageDirectory().getAbsolutePath() + "/.testbird";
	public static String APPID_LIST_KEY_PATH = Environment
			.getExternalStorageDirectory().getAbsolutePath() + "/.testbirdappidlist";
	
	public static synchronized String getTestBirdUuid(Context context,String mac) {
		String uuid = getString(KEY_TESTBIRD_UUID, KEY_UUID_DEFAULT, context);
		Conf.testbirdLog(Conf.Tag, "read preference uuid " + uuid);
		if (uuid.equals(KEY_UUID_DEFAULT)) {
			// A random UUID string has 36 characters including four hyphens, so stripping the
			// hyphens leaves 32 and the padding below normally does nothing.
			uuid = UUID.randomUUID().toString().replace("-", "");
			int div = KEY_SIZE - uuid.length();
			// This handles other lengths: a 30-character id gets two '0' characters appended, and
			// a longer one is cut to its first 32.
			if (div != 0) {
				if (div > 0) {
					for (int i = 0; i < div; i++) {
						uuid += "0";
					}
				} else {
					uuid = uuid.substring(0, KEY_SIZE);
				}
			}
			Conf.testbirdLog(Conf.Tag, "gen uuid " + uuid + " legth is "
					+ uuid.length());

			writeUUID2File(uuid, context);
			if (SdkPermissionManager.getInstance()
					.isGrantWriteExtStoragePerm()) {
			}
		} 		
		Conf.testbirdLog(Conf.Tag, "get uuid " + uuid);
		return uuid;
	}
	
	public static synchronized void writeIsFirstTag2File(String value,Context context) {
		setString(KEY_IS_FIRST_START, value, context);
	}
	
	/**
	 * Returns def when the flag has never been written.
	 */
	public static synchronized String readIsFirstTag2File(String def,Context context) {
		return getString(KEY_IS_FIRST_START, def, context);
	}

	private static void writeUUID2File(String uuid,Context context) {
		setString(KEY_TESTBIRD_UUID, uuid, context);
	}
	
	private static String getString(String key, String def,Context context){
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPrefs.getString(key, def);
	}
	
	private static void setString(String key, String val,Context context) {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPrefs.edit();  
		editor.putString(key, val);
		editor.commit();
	}
}
