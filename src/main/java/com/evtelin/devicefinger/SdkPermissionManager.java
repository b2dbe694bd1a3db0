/*
 * A lazily created singleton that records whether the app holds the write-external-storage
 * permission. The value is checked once per initPermisionList call; until that call,
 * isGrantWriteExtStoragePerm reports false.
 */
package com.evtelin.devicefinger;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import com.evtelin.utils.Conf;

public class SdkPermissionManager {
	private static SdkPermissionManager mInstance;
	private boolean mGrantWriteExtStorage = false;

	private SdkPermissionManager() {
	}

	/**
	 * Synchronized so that two threads calling at once cannot create two instances.
	 */
	public synchronized static SdkPermissionManager getInstance() {
		if (mInstance == null) {
			mInstance = new SdkPermissionManager();
		}
		return mInstance;
	}

	public void initPermisionList(Context context) {
		// The check covers both the calling process and the app itself.
		mGrantWriteExtStorage = context.checkCallingOrSelfPermission(
				Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
		Conf.testbirdLog(Conf.Tag, "write external storage granted " + mGrantWriteExtStorage);
	}

	public boolean isGrantWriteExtStoragePerm() {
		return mGrantWriteExtStorage;
	}
}
