/*
 * Stand-in for the VK sign-in SDK's captcha dialog: showing it only prints the
 * error it was made for.
 */
package com.vk.sdk.dialogs;

import android.content.Context;

import com.vk.sdk.api.VKError;

public class VKCaptchaDialog {

	private final VKError captchaError;

	public VKCaptchaDialog(VKError captchaError) {
		this.captchaError = captchaError;
	}

	public void show(Context context) {
		// Prints; no captcha dialog appears.
		System.out.println("VKCaptchaDialog shown for " + captchaError);
	}
}
