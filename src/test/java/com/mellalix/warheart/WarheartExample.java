/*
 * Runs a scenario instead of asserting anything. It starts a TrackingServer, fills the store stub
 * from the store property and builds MainActivity. It then calls the public methods named in the
 * calls property, in order, and idles for wait seconds while background uploads and match polling
 * run. After each call it runs the main looper and confirms any purchase screen. The first time
 * the SDK reports itself initialized, it registers a match listener that prints results.
 */
package com.mellalix.warheart;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.evtelin.SdkManager;
import com.evtelin.TbMatchedLisenter;
import com.example.android.trivialdrivesample.util.GooglePlayStore;
import com.example.android.trivialdrivesample.util.SkuDetails;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

import trackingserver.TrackingServer;

/**
 * The start: MainActivity under Robolectric, called as the game's scripts call it.
 *   mvn -q test -Dtest=WarheartExample -Dstore='gold 0.99 USD;gems 4.99 USD' \
 *       -Dcalls='initIabHelper; setSkuIdList gold|gems; IabPay gold order-7; TrackingBirdInitSDK app42 GooglePlay' -Dwait=30
 * store: the products the store stand-in offers (sku price currency; ...).
 * calls: MainActivity's public methods with their arguments, in order.
 * wait: seconds left for the SDK's background uploads and match polling.
 */
@RunWith(RobolectricTestRunner.class)
public class WarheartExample {

	@Test
	public void run() throws Exception {
		TrackingServer server = TrackingServer.start();
		for (String product : System.getProperty("store", "").split(";")) {
			String[] words = product.trim().split("\\s+");
			// Entries that are not exactly three words are skipped. "gold 0.99 USD" offers sku
			// gold at 0.99 USD, with the sku also used as title and description.
			if (words.length == 3) {
				GooglePlayStore.offer(new SkuDetails(words[0], words[1], words[2], words[0], words[0]));
			}
		}
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		boolean listening = false;
		for (String call : System.getProperty("calls", "").split(";")) {
			String[] words = call.trim().split("\\s+");
			// An empty property or a trailing ';' gives an empty first word, which is skipped.
			if (words[0].isEmpty()) {
				continue;
			}
			System.out.println("> " + call.trim());
			invoke(activity, words);
			ShadowLooper.idleMainLooper();
			// the store's purchase screen: the player confirms
			ShadowActivity.IntentForResult purchase = shadowOf(activity).getNextStartedActivityForResult();
			if (purchase != null) {
				// Confirmed with RESULT_OK. This run never calls GooglePlayStore.pay, so the stub
				// answers every purchase as unpaid.
				shadowOf(activity).receiveResult(purchase.intent, Activity.RESULT_OK, new Intent());
			}
			// Registered once, after the first call that leaves the SDK initialized.
			if (!listening && SdkManager.getInstance().isSdkInited()) {
				listening = true;
				SdkManager.getInstance().registerMatchListener(new TbMatchedLisenter() {
					@Override
					public void onMatched(String result) {
						System.out.println("matched: " + result);
					}
				});
			}
		}
		// The default is 30. Each step moves the looper clock on by a second and sleeps a real
		// second.
		for (int i = Integer.parseInt(System.getProperty("wait", "30")); i > 0; i--) {
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
			Thread.sleep(1000);
		}
		server.stop();
	}

	private static void invoke(MainActivity activity, String[] words) throws Exception {
		// getMethods also lists public methods inherited from Activity. The first method whose
		// name and parameter count match is called, and since getMethods has no fixed order,
		// overloads with the same count are not told apart.
		for (Method method : MainActivity.class.getMethods()) {
			Class<?>[] types = method.getParameterTypes();
			if (method.getName().equals(words[0]) && types.length == words.length - 1) {
				Object[] args = new Object[types.length];
				for (int i = 0; i < types.length; i++) {
					// Only boolean parameters are converted, from "true" or "false". Every other
					// argument is passed as a String, so a method with another parameter type
					// fails in invoke.
					args[i] = types[i] == boolean.class ? (Object) Boolean.parseBoolean(words[i + 1]) : words[i + 1];
				}
				method.invoke(activity, args);
				return;
			}
		}
		// A call that matches no method ends the run here.
		throw new IllegalArgumentException("MainActivity has no public " + words[0] + " taking " + (words.length - 1));
	}
}
