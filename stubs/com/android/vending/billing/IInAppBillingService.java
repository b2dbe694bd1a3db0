/*
 * Stand-in for Google Play's in-app billing service interface. Play billing is
 * not rebuilt: the game's activity only turns the bound binder into this type.
 */
package com.android.vending.billing;

import android.os.IBinder;
import android.os.IInterface;

public interface IInAppBillingService extends IInterface {

	abstract class Stub {
		public static IInAppBillingService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			// A binder with no local interface gives null here, whereas the generated AIDL Stub
			// wraps it in a proxy.
			return (IInAppBillingService) obj.queryLocalInterface(IInAppBillingService.class.getName());
		}
	}
}
