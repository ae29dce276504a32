/*
 * Parses Play's purchase JSON for productId and purchaseToken, and throws JSONException if either
 * is absent; the token is what consumeAsync passes to consumePurchase.
 */
package com.evvolia.google;

import org.json.JSONException;
import org.json.JSONObject;

/** A purchase as Play's INAPP_PURCHASE_DATA describes it. */
public class Purchase {
	private final String mSku;
	private final String mToken;

	public Purchase(String purchaseData) throws JSONException {
		JSONObject o = new JSONObject(purchaseData);
		mSku = o.getString("productId");
		mToken = o.getString("purchaseToken");
	}

	public String getSku() {
		return mSku;
	}

	public String getToken() {
		return mToken;
	}
}
