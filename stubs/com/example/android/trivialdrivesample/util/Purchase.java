/*
 * Stand-in for Play billing's purchase: the store's order record for a sku, as
 * JSON, with a signature over it and the developer payload the game gave.
 */
package com.example.android.trivialdrivesample.util;

import android.util.Base64;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class Purchase {

	private static int orderCount = 0;

	private final String sku;
	private final String developerPayload;
	private final String originalJson;
	private final String signature;

	Purchase(String sku, String developerPayload) {
		this.sku = sku;
		this.developerPayload = developerPayload;
		originalJson = "{\"orderId\":\"GPA.stand-in." + nextOrder() + "\",\"productId\":" + JSONObject.quote(sku)
				+ ",\"purchaseTime\":" + System.currentTimeMillis() + ",\"purchaseState\":0,\"developerPayload\":"
				+ JSONObject.quote(developerPayload) + ",\"purchaseToken\":\"" + UUID.randomUUID() + "\"}";
		try {
			// The signature is a plain SHA-256 digest with no key, unlike Play's RSA signature
			// over the same JSON.
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(originalJson.getBytes(StandardCharsets.UTF_8));
			signature = Base64.encodeToString(digest, Base64.NO_WRAP);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static synchronized int nextOrder() {
		return ++orderCount;
	}

	public String getSku() {
		return sku;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}

	public String getOriginalJson() {
		return originalJson;
	}

	public String getSignature() {
		return signature;
	}
}
