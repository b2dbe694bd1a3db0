/*
 * Stand-in for the VK sign-in SDK's listener: the callbacks the game's activity
 * implements.
 */
package com.vk.sdk;

import com.vk.sdk.api.VKError;

public interface VKSdkListener {
	void onCaptchaError(VKError captchaError);

	void onTokenExpired(VKAccessToken expiredToken);

	void onAccessDenied(VKError authorizationError);

	void onReceiveNewToken(VKAccessToken newToken);

	void onAcceptUserToken(VKAccessToken token);
}
