/*
 * Stand-in for Play billing's product details: what the store offers for a sku.
 */
package com.example.android.trivialdrivesample.util;

public class SkuDetails {

	private final String sku;
	private final String price;
	private final String priceCurrencyCode;
	private final String title;
	private final String description;

	/**
	 * Takes fields directly; the sample's SkuDetails parses them from store JSON.
	 */
	public SkuDetails(String sku, String price, String priceCurrencyCode, String title, String description) {
		this.sku = sku;
		this.price = price;
		this.priceCurrencyCode = priceCurrencyCode;
		this.title = title;
		this.description = description;
	}

	public String getSku() {
		return sku;
	}

	public String getPrice() {
		return price;
	}

	public String getPriceCurrencyCode() {
		return priceCurrencyCode;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}
}
