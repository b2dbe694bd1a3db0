/*
 * Handles connectivity-change broadcasts by checking the network again with NetworkState and
 * storing the result in the SdkManager singleton's network flag, which initSDK also sets.
 */
package com.evtelin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evtelin.utils.Conf;
import com.evtelin.utils.NetworkState;

public class ConnectChangeReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Conf.testbirdLog("TestbirdSdk", "network state changed");
		SdkManager.getInstance().setNetWorkEnable(
				NetworkState.isNetworkEnable(context));
	}

}
