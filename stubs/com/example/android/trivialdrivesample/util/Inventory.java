/*
 * Stand-in for Play billing's inventory: the store's answer to a query, the
 * offered products' details and the user's purchases not yet consumed.
 */
package com.example.android.trivialdrivesample.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {

	private final Map<String, SkuDetails> skuMap;
	private final Map<String, Purchase> purchaseMap;

	Inventory(Map<String, SkuDetails> skuMap, Map<String, Purchase> purchaseMap) {
		// Fixed at construction; the sample fills it through addSkuDetails and addPurchase.
		this.skuMap = new HashMap<String, SkuDetails>(skuMap);
		this.purchaseMap = new HashMap<String, Purchase>(purchaseMap);
	}

	public SkuDetails getSkuDetails(String sku) {
		return skuMap.get(sku);
	}

	public Purchase getPurchase(String sku) {
		return purchaseMap.get(sku);
	}

	public boolean hasPurchase(String sku) {
		return purchaseMap.containsKey(sku);
	}
}
