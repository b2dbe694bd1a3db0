package com.evtelin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evtelin.utils.Conf;

public class GoogleReferReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context analyticsReceiver, Intent analyticsIntent) {
		// extract referrer from the intent
		String referrerString = analyticsIntent.getStringExtra("referrer");
		SdkManager.getInstance().setGoogleRef(referrerString);
		Conf.testbirdLog("TestbirdSdk", "analyticsReceiver = " + analyticsIntent
				+ "referrer String = " + referrerString);
		if (referrerString != null) {
			SdkManager.getInstance().uploadGoogleReferrer(
					analyticsIntent.getStringExtra("referrer"));
		}
	}

}
