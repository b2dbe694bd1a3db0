/*
 * Builds the JSON device fingerprint that goes with an event and returns it as a string. The SDK
 * singleton supplies the context, ids, user agent, store, app id and network flag, while the Build
 * constants and system settings describe the device. Both public overloads end in build: one takes
 * the referrer stored on the SDK, the other a referrer passed in. SdkManager must already hold an
 * application context, because every path starts by reading it.
 */
package com.evtelin.devicefinger;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import com.evtelin.SdkManager;
import com.evtelin.utils.Conf;
import com.evtelin.utils.TrackingUUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.Locale;
import java.util.TimeZone;

public class DeviceFinger {
	public static final String SPLIT_CHAR = "|";

	/**
	 * Static, so it needs no instance. The literal text "null" is returned when WifiManager or its
	 * connection info is missing, and also when the info has no MAC address.
	 */
	public static String getMacAddress() {
		Context context = SdkManager.getInstance().getApplicContext();
		WifiManager wifi = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
		if (info == null || info.getMacAddress() == null) {
			return "null";
		}
		return info.getMacAddress();
	}

	/**
	 * Takes the event's own time and params; the referrer is read from the SDK singleton at call
	 * time.
	 */
	public String buildDeviceFingerString(long time, String event, String params) {
		return build(time, event, params, SdkManager.getInstance().getGoogleRef());
	}

	/**
	 * Stamps the current time and passes no params, so the obj key is left out.
	 */
	public String buildDeviceFingerString(String googleRef, String event) {
		return build(System.currentTimeMillis(), event, null, googleRef);
	}

	private String build(long time, String event, String params, String googleRef) {
		SdkManager sdk = SdkManager.getInstance();
		Context context = sdk.getApplicContext();
		// Read once, so the uuid derivation and the mac field see the same value.
		String mac = getMacAddress();
		JSONObject finger = new JSONObject();
		// All puts share one try. A JSONException stops at the failing key, the keys already put
		// stay, and the partial object is still returned as text.
		try {
			finger.put(Conf.GID, TrackingUUID.getTestBirdUuid(context, mac));
			finger.put(Conf.UA, sdk.getUserAgent());
			finger.put(Conf.KEY_SCN, event);
			finger.put(Conf.KEY_TIME, time);
			finger.put(Conf.KEY_USERID, jsonValue(sdk.getUserId()));
			if (params != null) {
				finger.put(Conf.KEY_OBJ, jsonValue(params));
			}
			finger.put(Conf.ANDROID_OS, Build.VERSION.RELEASE);
			finger.put(Conf.ANDROID_MODEL, Build.MODEL);
			finger.put(Conf.ANDROID_PRODUCT, Build.PRODUCT);
			finger.put(Conf.ANDROID_FINGERPRINT, Build.FINGERPRINT);
			finger.put(Conf.ANDROID_DISPLAY, Build.DISPLAY);
			finger.put(Conf.ANDROID_BUILDID, Build.ID);
			finger.put(Conf.ANDROID_UUID, Settings.Secure.getString(
					context.getContentResolver(), Settings.Secure.ANDROID_ID));
			finger.put(Conf.ANDROID_NETWORK_TYPE, sdk.isNetWorkEnable() ? "connected" : "none");
			finger.put(Conf.ANDROID_MAC_ADDR, mac);
			finger.put(Conf.ANDROID_LANGUAGE, Locale.getDefault().getLanguage());
			finger.put(Conf.ANDROID_TIME_ZONE, TimeZone.getDefault().getID());
			finger.put(Conf.ANDROID_CHANNELID, sdk.getStoreID());
			finger.put(Conf.ANDROID_APPID, sdk.getAppId());
			// org.json removes the key when the value is null, so a null referrer leaves googleref
			// out of the object.
			finger.put(Conf.ANDROID_GOOGLE_REFERRER, googleRef);
		} catch (JSONException e) {
			Conf.testbirdLog(Conf.Tag, "device finger " + e.getMessage());
		}
		return finger.toString();
	}

	// JSON text given as a string (user id, event params) goes in as JSON
	private static Object jsonValue(String text) {
		try {
			// Example: '{"user_id":42}' becomes a nested object, so the server reads
			// userid.user_id as the number 42. Text that fails to parse falls through to the plain
			// string below.
			return new JSONTokener(text).nextValue();
		} catch (JSONException e) {
			return text;
		}
	}
}
