/*
 * Parses a product's JSON for productId and price, and throws JSONException if either is absent;
 * the price stays display text, such as "$0.99".
 */
package com.evvolia.google;

import org.json.JSONException;
import org.json.JSONObject;

/** A product's details as Play's DETAILS_LIST describes it. */
public class SkuDetails {
	private final String mSku;
	private final String mPrice;

	public SkuDetails(String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		mSku = o.getString("productId");
		mPrice = o.getString("price");
	}

	public String getSku() {
		return mSku;
	}

	public String getPrice() {
		return mPrice;
	}
}
