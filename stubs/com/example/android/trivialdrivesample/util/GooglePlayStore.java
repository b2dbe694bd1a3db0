/*
 * Stand-in for the Google Play store's side of billing: the products it offers
 * (set by whoever plays the store: a test or the start example) and the
 * purchases that a test's own call has paid. Nothing is paid otherwise: a
 * purchase flow for an unpaid sku fails.
 */
package com.example.android.trivialdrivesample.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class GooglePlayStore {

	private static final Map<String, SkuDetails> offered = new LinkedHashMap<String, SkuDetails>();
	private static final Map<String, Purchase> owned = new LinkedHashMap<String, Purchase>();

	public static synchronized void offer(SkuDetails details) {
		offered.put(details.getSku(), details);
	}

	/** The user has paid for sku: the purchase is owned until it is consumed. */
	public static synchronized void pay(String sku) {
		owned.put(sku, new Purchase(sku, ""));
	}

	public static synchronized void reset() {
		offered.clear();
		owned.clear();
	}

	/** The store's answer to a purchase flow: the paid purchase, or null when sku is unpaid. */
	static synchronized Purchase paidPurchase(String sku, String developerPayload) {
		if (!owned.containsKey(sku)) {
			return null;
		}
		Purchase purchase = new Purchase(sku, developerPayload);
		owned.put(sku, purchase);
		return purchase;
	}

	static synchronized void consume(Purchase purchase) {
		owned.remove(purchase.getSku());
	}

	static synchronized Inventory inventory() {
		return new Inventory(offered, owned);
	}
}
