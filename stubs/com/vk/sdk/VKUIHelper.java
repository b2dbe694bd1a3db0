/*
 * Stand-in for the VK sign-in SDK's activity lifecycle helper: it keeps the
 * activity it is handed, until that activity is destroyed.
 */
package com.vk.sdk;

import android.app.Activity;
import android.content.Intent;

public class VKUIHelper {

	private static Activity topActivity;

	public static void onCreate(Activity activity) {
		topActivity = activity;
	}

	public static void onResume(Activity activity) {
		topActivity = activity;
	}

	public static void onDestroy(Activity activity) {
		if (topActivity == activity) {
			topActivity = null;
		}
	}

	public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		// Ignores codes and data, where the SDK reads sign-in results there.
		topActivity = activity;
	}

	public static Activity getTopActivity() {
		return topActivity;
	}
}
