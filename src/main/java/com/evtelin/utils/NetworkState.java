/*
 * Reports whether the active network is connected and logs the answer on each call. A missing
 * connectivity service or no active network counts as offline.
 */
package com.evtelin.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkState {

	public static boolean isNetworkEnable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		boolean enable = info != null && info.isConnected();
		Conf.testbirdLog(Conf.Tag, "network enable " + enable);
		return enable;
	}
}
