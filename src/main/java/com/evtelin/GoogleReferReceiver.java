/*
 * Receives the install referrer broadcast and keeps its "referrer" extra both in the SdkManager
 * singleton and in default shared preferences. It uploads the referrer at once only if the SDK is
 * already initialised; otherwise initSDK later reloads it from preferences.
 */
package com.evtelin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.evtelin.utils.Conf;
import com.evtelin.utils.TrackingUUID;

public class GoogleReferReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent analyticsIntent) {
		// extract referrer from the intent
		String referrerString = analyticsIntent.getStringExtra("referrer");
		// A broadcast without the extra is ignored, so a referrer stored earlier is not
		// overwritten.
		if (referrerString == null) {
			return;
		}
		SdkManager.getInstance().setGoogleRef(referrerString);
		// kept where initSDK reads it, for a referrer that comes before the SDK inits
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString(TrackingUUID.KEY_GOOGLE_REF, referrerString).commit();
		Conf.testbirdLog("TestbirdSdk", "analyticsReceiver = " + analyticsIntent
				+ "referrer String = " + referrerString);
		if (SdkManager.getInstance().isSdkInited()) {
			SdkManager.getInstance().uploadGoogleReferrer(
					analyticsIntent.getStringExtra("referrer"));
		}
	}

}
