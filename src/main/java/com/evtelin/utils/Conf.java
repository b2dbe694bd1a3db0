/*
 * Holds shared constants: preference and payload key names, the JSON envelope pieces wrapped
 * around every upload body, service endpoints and timing. It also gates debug logging behind two
 * flags. One flag controls testbirdLog, and the other controls apiLog and is switched by turnOnLog
 * and turnOffLog.
 */
package com.evtelin.utils;

import android.util.Log;

public class Conf {
	public final static int FIXED_LENGTH = 10;
	public static final String ENCRYPT_KEY = "ENCRYPT_KEY_PLACEHOLDER";
	public static String CACHE_DATA_PATH = "trackingcachelist";
	
	
	public static final String Tag = "TestbirdSdk";

	public static final String GID = "gid";
	public static final String UA = "user-agent";
	public static final String IMSI = "imsi";

	public static final String KEY_SCN = "scn";
	public static final String KEY_TIME = "time";
	public static final String KEY_USERID = "userid";
	public static final String KEY_OBJ = "obj";
	public static final String KEY_ACTION_LIST = "actionlist";

	public static final String ANDROID_OS = "os";
	public static final String ANDROID_MODEL = "model";
	public static final String ANDROID_UUID = "androidid";
	public static final String ANDROID_PROVIDER_NAME = "provider";
	public static final String ANDROID_NETWORK_TYPE = "network";
	public static final String ANDROID_CELL_INFO = "cellinfo";
	public static final String ANDROID_WIFI_BSSID = "bssid";
	public static final String ANDROID_IMEI = "imei";
	public static final String ANDROID_MAC_ADDR = "macaddr";
	public static final String ANDROID_LANGUAGE = "language";
	public static final String ANDROID_TIME_ZONE = "timezone";
	public static final String ANDROID_RECENT_TASK = "recent";
	public static final String ANDROID_PRODUCT = "product";

	public static final String ANDROID_CHANNELID = "channelid";
	public static final String ANDROID_FINGERPRINT = "fingerprint";
	public static final String ANDROID_DISPLAY = "display";
	public static final String ANDROID_BUILDID = "buildid";
	public static final String ANDROID_APPID = "appid";
	public static final String ANDROID_GOOGLE_REFERRER = "googleref";
	

	/**
	 * The %s receives the app id through String.format, and the text ends inside an open body
	 * string. With app id a1, version 1 and send time 42, a message carries "appid":"a1" in its
	 * headers and a body of 1, the split char, 42, the split char and the payload; the postfix
	 * then closes the string, the object and the array.
	 */
	public static final String FLUME_JSON_OBJ_PREFIX = "[{\"headers\":{\"rt\":\"apptracking\",\"appid\":\"%s\",\"ct\":\"TSDK\"},\"body\":\"";
	/**
	 * This is identical to the object prefix, so device uploads and event uploads share one
	 * envelope.
	 */
	public static final String FLUME_JSON_DEV_PREFIX = "[{\"headers\":{\"rt\":\"apptracking\",\"appid\":\"%s\",\"ct\":\"TSDK\"},\"body\":\"";
	public static final String FLUME_JSON_POSTFIX = "\"}]";

	public static final String DATA_VERSION = "1";

	/**
	 * The field is private and never changed in this class, so testbirdLog output is always on.
	 */
	private static boolean isLogEnable = true;
	private static boolean isUserLogEnable = true;

	public static void testbirdLog(String tag, String content) {
		if (isLogEnable) {
			Log.d(tag, content);
		}
	}
	
	public static void apiLog(String content) {
		if (isUserLogEnable) {
			Log.d(Conf.Tag, content);
		}
	}
	
	public static  synchronized void turnOnLog()
	{
		isUserLogEnable = true;
	}
	
	public static  synchronized void turnOffLog()
	{
		isUserLogEnable = false;
	}
	
	/**
	 * Reports the apiLog flag, not the flag used by testbirdLog.
	 */
	public static  synchronized boolean isLogEnable()
	{
		return isUserLogEnable;
	}

	public final static String UPLOAD_DEVICE_FINGER_URL = "http://tracking.example:5140/log";
	public final static String QUERY_MATCH_URL = "http://tracking.example:8099/device_status/";
	/**
	 * One minute in milliseconds: 1 * 60 * 1000 = 60000.
	 */
	public final static long UPLOAD_PERIOD = 1 * 60 * 1000L;
}
