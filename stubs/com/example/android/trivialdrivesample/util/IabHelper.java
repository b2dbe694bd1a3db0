/*
 * Stand-in for Play billing's IabHelper. Play billing is not rebuilt: setup
 * succeeds, the purchase flow starts the store's purchase screen for a result
 * and answers from GooglePlayStore when that result comes back, and queries and
 * consumes are answered at once from GooglePlayStore.
 */
package com.example.android.trivialdrivesample.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class IabHelper {

	public static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	private boolean disposed = false;
	private int purchaseRequestCode;
	private String purchaseSku;
	private String purchasePayload;
	private OnIabPurchaseFinishedListener purchaseListener;

	/**
	 * The key is ignored; the real IabHelper uses it to verify purchase signatures.
	 */
	public IabHelper(Context ctx, String base64PublicKey) {
	}

	public void enableDebugLogging(boolean enable) {
		// the stand-in has no log of its own
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		checkNotDisposed();
		// Answers at once on the calling thread, whereas the real helper binds the billing service
		// and reports later.
		listener.onIabSetupFinished(new IabResult(0, "Setup successful."));
	}

	public void flagEndAsync() {
		// every call of the stand-in ends before it returns
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		checkNotDisposed();
		purchaseRequestCode = requestCode;
		purchaseSku = sku;
		purchasePayload = extraData;
		purchaseListener = listener;
		act.startActivityForResult(new Intent(ACTION_PURCHASE).putExtra("sku", sku), requestCode);
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != purchaseRequestCode || purchaseListener == null) {
			return false;
		}
		checkNotDisposed();
		OnIabPurchaseFinishedListener listener = purchaseListener;
		purchaseListener = null;
		// resultCode and data are ignored, so a canceled screen still gets the store's answer; the
		// real helper reports a user cancel.
		Purchase paid = GooglePlayStore.paidPurchase(purchaseSku, purchasePayload);
		if (paid != null) {
			listener.onIabPurchaseFinished(new IabResult(0, "Success"), paid);
		} else {
			listener.onIabPurchaseFinished(new IabResult(6, "Purchase of " + purchaseSku + " not paid"),
					new Purchase(purchaseSku, purchasePayload));
		}
		return true;
	}

	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
		checkNotDisposed();
		GooglePlayStore.consume(purchase);
		listener.onConsumeFinished(purchase, new IabResult(0, "Successful consume of sku " + purchase.getSku()));
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		checkNotDisposed();
		listener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful."),
				GooglePlayStore.inventory());
	}

	public void dispose() {
		disposed = true;
		purchaseListener = null;
	}

	private void checkNotDisposed() {
		if (disposed) {
			throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
		}
	}
}
