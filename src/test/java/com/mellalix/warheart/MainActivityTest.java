/*
 * Robolectric tests of MainActivity's billing, VK and JSON helpers, run against the billing stubs.
 * Before each test the store stub is emptied and offered gold and gems, and the messages sent to
 * Unity are cleared; sent reads them back, filtered to the GooglePlaySDKReceiver object. Purchase
 * tests call IabPay, which opens the store's purchase screen for a result. answerPurchaseScreen
 * then returns that result through the activity's onActivityResult to the helper, which answers
 * from GooglePlayStore. Only skus marked with GooglePlayStore.pay end in paySuccessful.
 */
package com.mellalix.warheart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;

import com.android.vending.billing.IInAppBillingService;
import com.example.android.trivialdrivesample.util.GooglePlayStore;
import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.SkuDetails;
import com.unity3d.player.UnityPlayer;
import com.vk.sdk.VKSdk;
import com.vk.sdk.VKUIHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void setUp() {
		// Both are static and outlive a test, so they are reset here rather than per activity.
		UnityPlayer.sentMessages().clear();
		GooglePlayStore.reset();
		GooglePlayStore.offer(new SkuDetails("gold", "0.99", "USD", "Gold", "A bag of gold"));
		GooglePlayStore.offer(new SkuDetails("gems", "4.99", "EUR", "Gems", "A box of gems"));
	}

	private void start() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	/** What reached the game object GooglePlaySDKReceiver's method, in order. */
	private static List<String> sent(String method) {
		List<String> values = new ArrayList<String>();
		// Each message is a three-element array of game object, method and value, in send order.
		for (String[] message : UnityPlayer.sentMessages()) {
			if (message[0].equals("GooglePlaySDKReceiver") && message[1].equals(method)) {
				values.add(message[2]);
			}
		}
		return values;
	}

	/** Plays the store's purchase screen: it answers the purchase flow that IabPay started. */
	private void answerPurchaseScreen(int resultCode) {
		// Taking the started intent also checks that IabPay used the purchase action and
		// MainActivity's request code.
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(IabHelper.ACTION_PURCHASE, started.intent.getAction());
		assertEquals(MainActivity.m_RequestCode, started.requestCode);
		// Delivered with the same request code, so MainActivity's onActivityResult decides whether
		// the helper sees it.
		shadowOf(activity).receiveResult(started.intent, resultCode, new Intent());
	}

	@Test
	public void startBindsBillingServiceAndDestroyUnbindsIt() {
		IInAppBillingService billing = new IInAppBillingService() {
			@Override
			public IBinder asBinder() {
				return null;
			}
		};
		Binder binder = new Binder();
		// attachInterface makes queryLocalInterface return billing, so the activity ends up
		// holding this same object.
		binder.attachInterface(billing, IInAppBillingService.class.getName());
		// Robolectric hands back the binder only for a bind intent with exactly this action and
		// package.
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", "InAppBillingService"), binder);

		start();
		// Idling runs the connection callback that sets mService.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("com.mellalix.warheart", activity.getPackageName());
		assertSame(billing, activity.mService);
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().contains(activity.mServiceConn));
		assertSame(activity, VKUIHelper.getTopActivity());

		// Destroy must unbind the same connection object that was bound and clear VK's top
		// activity.
		controller.pause().stop().destroy();
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().contains(activity.mServiceConn));
		assertNull(VKUIHelper.getTopActivity());
	}

	@Test
	public void initVkReachesTheSdkWithTheActivityListener() {
		start();
		activity.initVk("51234");
		assertEquals("51234", VKSdk.getAppId());
		// The listener given to VK is expected to be a class declared inside MainActivity.
		assertSame(MainActivity.class, VKSdk.getListener().getClass().getEnclosingClass());
	}

	@Test
	public void initIabHelperAnswersSetupSucceeded() {
		start();
		// isIabInitKO reads false before initIabHelper and true once the stub's setup reports
		// success, which also sends "1" to initIabCallBack.
		assertFalse(activity.isIabInitKO());
		activity.initIabHelper();
		assertEquals(List.of("1"), sent("initIabCallBack"));
		assertTrue(activity.isIabInitKO());
	}

	@Test
	public void iabPayBeforeSetupStartsNoPurchase() {
		start();
		// Without initIabHelper, IabPay opens no purchase screen and sends nothing to Unity.
		activity.IabPay("gold", "order-1");
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		assertTrue(UnityPlayer.sentMessages().isEmpty());
	}

	@Test
	public void paidPurchaseSendsPaySuccessfulAndIsConsumed() {
		// Paid before start, so the stub finds gold owned and answers the flow with success.
		GooglePlayStore.pay("gold");
		start();
		activity.initIabHelper();
		activity.IabPay("gold", "order-7");
		answerPurchaseScreen(Activity.RESULT_OK);

		List<String> paid = sent("paySuccessful");
		assertEquals(1, paid.size());
		assertTrue(paid.get(0), paid.get(0).contains("\"productId\":\"gold\""));
		assertTrue(paid.get(0), paid.get(0).contains("\"developerPayload\":\"order-7\""));
		// The sent value is the purchase JSON followed directly by the payload, as in ...}order-7.
		assertTrue(paid.get(0), paid.get(0).endsWith("}order-7"));
		assertTrue(sent("payFail").isEmpty());

		// consumed: the store no longer reports it as owned
		activity.setSkuIdList("gold");
		assertTrue(sent("checkUnSuccessfulOrder").isEmpty());
	}

	@Test
	public void unpaidPurchaseSendsPayFail() {
		start();
		activity.initIabHelper();
		// gems was never paid, so the stub answers with a failure and the activity sends the sku
		// to payFail.
		activity.IabPay("gems", "order-8");
		answerPurchaseScreen(Activity.RESULT_OK);
		assertEquals(List.of("gems"), sent("payFail"));
		assertTrue(sent("paySuccessful").isEmpty());
	}

	@Test
	public void onActivityResultHandsOnlyOkPurchaseResultsToTheHelper() {
		GooglePlayStore.pay("gold");
		start();
		activity.initIabHelper();
		activity.IabPay("gold", "order-9");
		// Request code 42 is not m_RequestCode, so nothing reaches the helper.
		shadowOf(activity).callOnActivityResult(42, Activity.RESULT_OK, new Intent());
		// The stub helper ignores resultCode, so the silence here shows that MainActivity itself
		// drops the canceled result.
		answerPurchaseScreen(Activity.RESULT_CANCELED);
		assertTrue(sent("paySuccessful").isEmpty());

		// The helper still holds its purchase listener, since the canceled result never reached
		// it, so this OK result completes the paid purchase.
		shadowOf(activity).callOnActivityResult(MainActivity.m_RequestCode, Activity.RESULT_OK, new Intent());
		assertEquals(1, sent("paySuccessful").size());
	}

	@Test
	public void setSkuIdListSendsDetailsAndConsumesOwnedPurchases() {
		GooglePlayStore.pay("gems");
		start();
		activity.initIabHelper();
		// Skus are separated by '|'. wood is not offered, so it is absent from the details.
		activity.setSkuIdList("gold|gems|wood");

		String details = sent("getSkuDetailSuccess").get(0);
		// The expected text pins the activity's own JSON layout, including the comma before the
		// closing brace of each product.
		assertTrue(details, details.contains("\"gold\":{\"productId\":\"gold\",\"price\":\"0.99\","
				+ "\"price_currency_code\":\"USD\",\"title\":\"Gold\",\"description\":\"A bag of gold\",},"));
		assertTrue(details, details.contains("\"gems\":{\"productId\":\"gems\",\"price\":\"4.99\","
				+ "\"price_currency_code\":\"EUR\""));
		assertFalse(details, details.contains("wood"));
		// The owned gems purchase is reported once as an unfinished order and then consumed.
		List<String> owned = sent("checkUnSuccessfulOrder");
		assertEquals(1, owned.size());
		assertTrue(owned.get(0), owned.get(0).contains("\"productId\":\"gems\""));

		// the owned purchase was consumed: asked again, the store reports none
		activity.setSkuIdList("gems");
		// The second query still sends details but no new unfinished order.
		assertEquals(1, sent("checkUnSuccessfulOrder").size());
		assertEquals(2, sent("getSkuDetailSuccess").size());
	}

	@Test
	public void destroyDisposesTheHelper() throws Exception {
		start();
		activity.initIabHelper();
		// mHelper is private, so reflection keeps a reference that outlives onDestroy.
		Field field = MainActivity.class.getDeclaredField("mHelper");
		field.setAccessible(true);
		IabHelper helper = (IabHelper) field.get(activity);
		controller.pause().stop().destroy();
		try {
			// The stub checks disposal first, so the null listener is never reached.
			helper.queryInventoryAsync(null);
			fail("the helper is still in use after onDestroy");
		} catch (IllegalStateException expected) {
		}
	}

	@Test
	public void hashMapToJsonWritesEachEntry() {
		HashMap<String, String> map = new HashMap<String, String>();
		assertEquals("{}", MainActivity.hashMapToJson(map));
		map.put("revenue", "0.99");
		assertEquals("{\"revenue\":\"0.99\"}", MainActivity.hashMapToJson(map));
		map.put("currency", "USD");
		// HashMap order is not fixed, so only the number of comma-separated entries is checked.
		// This works because no key or value contains a comma.
		assertEquals(2, MainActivity.hashMapToJson(map).split(",").length);
	}
}
