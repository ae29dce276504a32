// Stand-in for Google Play's in-app billing service (API version 3, type "inapp"): an in-memory
// store whose catalogue (SKU -> price) is given by its creator. It answers unpaid: nothing is owned
// and no buy screen pays until its creator calls pay(sku), which returns the buy screen's result data.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class PlayStoreStandIn extends IInAppBillingService.Stub {
	private final Context context;
	private final Map<String, String> prices;
	private final Map<String, JSONObject> ownedByToken = new LinkedHashMap<String, JSONObject>();

	public PlayStoreStandIn(Context context, Map<String, String> prices) {
		this.context = context;
		this.prices = prices;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion == 3 && "inapp".equals(type) ? 0 : 3;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			if (prices.containsKey(sku)) {
				details.add(new JSONObject(Map.of("productId", sku, "type", type, "price", prices.get(sku))).toString());
			}
		}
		Bundle bundle = response(0);
		bundle.putStringArrayList("DETAILS_LIST", details);
		return bundle;
	}

	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		if (!prices.containsKey(sku)) {
			return response(4); // item unavailable
		}
		for (JSONObject purchase : ownedByToken.values()) {
			if (sku.equals(purchase.optString("productId"))) {
				return response(7); // item already owned
			}
		}
		Intent buyScreen = new Intent("com.android.vending.billing.PURCHASE").putExtra("ITEM_ID", sku);
		Bundle bundle = response(0);
		bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, buyScreen, PendingIntent.FLAG_IMMUTABLE));
		return bundle;
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> skus = new ArrayList<String>();
		ArrayList<String> data = new ArrayList<String>();
		for (JSONObject purchase : ownedByToken.values()) {
			skus.add(purchase.optString("productId"));
			data.add(purchase.toString());
		}
		Bundle bundle = response(0);
		bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		return bundle;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return ownedByToken.remove(purchaseToken) != null ? 0 : 8; // 8: item not owned
	}

	/** The buyer pays for sku on the buy screen: the store then owns it, and the screen hands this back. */
	public synchronized Intent pay(String sku) {
		String token = UUID.randomUUID().toString();
		JSONObject purchase = new JSONObject(Map.of("orderId", "order-" + token, "packageName", context.getPackageName(),
				"productId", sku, "purchaseTime", System.currentTimeMillis(), "purchaseState", 0, "purchaseToken", token));
		ownedByToken.put(token, purchase);
		return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", purchase.toString());
	}

	private static Bundle response(int code) {
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", code);
		return bundle;
	}
}
