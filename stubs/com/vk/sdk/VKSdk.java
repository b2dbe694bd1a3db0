/*
 * Stand-in for the VK sign-in SDK's entry point. Sign-in is not rebuilt: it
 * keeps the listener and the app id it is given, so that a run or a test sees
 * the game's initVk reach it.
 */
package com.vk.sdk;

public class VKSdk {

	private static VKSdkListener listener;
	private static String appId;

	public static void initialize(VKSdkListener sdkListener, String vkAppId) {
		// Only records its arguments; no SDK setup runs.
		System.out.println("VKSdk.initialize app id " + vkAppId);
		listener = sdkListener;
		appId = vkAppId;
	}

	public static VKSdkListener getListener() {
		return listener;
	}

	public static String getAppId() {
		return appId;
	}
}
