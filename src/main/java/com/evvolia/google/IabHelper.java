/*
 * Binds to Google Play's in-app billing service and wraps its setup check, inventory query,
 * purchase and consume calls for type "inapp". startSetup must run first and report success,
 * because it sets mService in the connection callback, and queryInventory, launchPurchaseFlow and
 * consumeAsync all call mService directly. A purchase runs in two halves. launchPurchaseFlow
 * stores the request code and listener. The host Activity must then pass its result to
 * handleActivityResult, which matches the code and hands on the parsed Purchase. consumeAsync
 * calls the service on its own thread and posts the outcome to the main looper. dispose unbinds
 * and drops any pending purchase.
 */
package com.evvolia.google;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Talks to Google Play's in-app billing service (API version 3, type "inapp") for EvvoliaIAB.
 */
public class IabHelper {
	/**
	 * 0 and 3 are the service's own response codes; the negative codes below are produced here,
	 * for failures where the service returned no code of its own.
	 */
	static final int API_VERSION = 3;
	static final String ITEM_TYPE_INAPP = "inapp";
	static final int BILLING_RESPONSE_RESULT_OK = 0;
	static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	static final int IABHELPER_BAD_RESPONSE = -1002;
	static final int IABHELPER_USER_CANCELLED = -1005;

	static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	static final String VENDING_PACKAGE = "com.android.vending";

	/**
	 * Null until onServiceConnected runs, and null again after a disconnect or dispose; callers
	 * must wait for a successful setup before using the methods that read it.
	 */
	IInAppBillingService mService;

	private final Context mContext;
	private final String mGameId;
	private final String mFreeFlag;
	private final boolean mUseVerifyServer;
	private boolean mDebugLog = false;
	private ServiceConnection mServiceConn;
	/**
	 * Consume results are posted here, so their listeners run on the main thread whichever thread
	 * called consumeAsync.
	 */
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());

	/**
	 * Together with mPurchaseListener this is the one pending purchase: a new launchPurchaseFlow
	 * replaces both, and handleActivityResult clears the listener once it reports.
	 */
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public IabHelper(Context context, String gameId, String freeFlag, boolean useVerifyServer) {
		// Keeps the application context, so binding and package lookups do not hold on to the
		// Activity that created the helper.
		mContext = context.getApplicationContext();
		mGameId = gameId;
		mFreeFlag = freeFlag;
		mUseVerifyServer = useVerifyServer;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		logDebug("Starting setup: game " + mGameId + ", free flag " + mFreeFlag + ", verify server " + mUseVerifyServer);
		Intent serviceIntent = new Intent(BIND_ACTION).setPackage(VENDING_PACKAGE);
		// No installed service answers the bind action in Play's package: report 3 synchronously
		// and never bind, so mServiceConn stays null and dispose has nothing to unbind.
		if (mContext.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()) {
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device"));
			return;
		}
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				int response;
				try {
					// The listener hears the service's answer for API 3 "inapp", where 0 means
					// usable, or -1001 when the call itself failed.
					response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
				} catch (RemoteException e) {
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				logDebug("isBillingSupported: " + response);
				listener.onIabSetupFinished(new IabResult(response, "Setup"));
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// mServiceConn is kept, so dispose still unbinds after a disconnect.
				mService = null;
			}
		};
		mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
	}

	public void dispose() {
		if (mServiceConn != null) {
			mContext.unbindService(mServiceConn);
			mServiceConn = null;
		}
		mService = null;
		// With the listener gone, a late buy screen result makes handleActivityResult return
		// false.
		mPurchaseListener = null;
	}

	/** Owned purchases, and when asked the details of the given SKUs; a non-zero response throws. */
	public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws RemoteException, JSONException {
		Inventory inv = new Inventory();
		String continueToken = null;
		// Owned purchases come in pages: each page's continuation token asks for the next, and a
		// null or empty token ends the loop.
		do {
			Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
			checkResponse(owned, "getPurchases");
			for (String purchaseData : owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST")) {
				// Inventory keys purchases by SKU, so a second purchase of one SKU replaces the
				// first.
				inv.addPurchase(new Purchase(purchaseData));
			}
			continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
		} while (!TextUtils.isEmpty(continueToken));

		if (querySkuDetails) {
			Bundle query = new Bundle();
			// Copied because the Bundle takes an ArrayList; moreSkus must be non-null whenever
			// details are asked for.
			query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(moreSkus));
			Bundle details = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
			checkResponse(details, "getSkuDetails");
			// Inventory then holds details only for SKUs that appear in this list, and
			// getSkuDetails returns null for any other SKU.
			for (String json : details.getStringArrayList("DETAILS_LIST")) {
				inv.addSkuDetails(new SkuDetails(json));
			}
		}
		return inv;
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener)
			throws RemoteException, IntentSender.SendIntentException {
		// The developer payload is empty. A non-zero code goes straight to the listener with no
		// purchase, and nothing is stored, so no activity result is matched for it.
		Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, "");
		int response = buyIntentBundle.getInt("RESPONSE_CODE");
		if (response != BILLING_RESPONSE_RESULT_OK) {
			listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy " + sku), null);
			return;
		}
		PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
		// Stored before the buy screen starts, because its result arrives later through the
		// Activity and must be matched in handleActivityResult.
		mRequestCode = requestCode;
		mPurchaseListener = listener;
		act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
	}

	/** Hands the buy screen's result to the purchase listener; false when it is not the purchase's result. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) throws JSONException {
		// A different request code, or no purchase in progress, leaves the result to the caller.
		if (requestCode != mRequestCode || mPurchaseListener == null) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Cleared before the listener runs, so each purchase is reported once and the listener may
		// start another purchase.
		mPurchaseListener = null;
		// Any result other than RESULT_OK counts as a user cancel (-1005), whatever the data
		// holds. For example, a closed buy screen gives RESULT_CANCELED.
		if (resultCode != Activity.RESULT_OK) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User cancelled"), null);
			return true;
		}
		// A missing RESPONSE_CODE extra counts as 0, and null data counts as -1002. Data with code
		// 0 but no INAPP_PURCHASE_DATA also becomes -1002 below.
		int response = data == null ? IABHELPER_BAD_RESPONSE : data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
		String purchaseData = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
		if (response == BILLING_RESPONSE_RESULT_OK && purchaseData == null) {
			response = IABHELPER_BAD_RESPONSE;
		}
		// Only a successful result is parsed into a Purchase; a parse failure throws JSONException
		// to the caller.
		Purchase purchase = response == BILLING_RESPONSE_RESULT_OK ? new Purchase(purchaseData) : null;
		listener.onIabPurchaseFinished(new IabResult(response, "Purchase"), purchase);
		return true;
	}

	/** Consumes the purchase off the main thread; the result reaches the listener on the main thread. */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		// Read on the calling thread, so a dispose after this call does not change the service
		// that the worker thread uses.
		final IInAppBillingService service = mService;
		final String packageName = mContext.getPackageName();
		new Thread(new Runnable() {
			@Override
			public void run() {
				int response;
				try {
					response = service.consumePurchase(API_VERSION, packageName, purchase.getToken());
				} catch (RemoteException e) {
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				final IabResult result = new IabResult(response, "Consume " + purchase.getSku());
				// The listener runs on the main thread after the worker thread has finished the
				// remote call, with -1001 if that call threw.
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onConsumeFinished(purchase, result);
					}
				});
			}
		}, "iab-consume").start();
	}

	private void checkResponse(Bundle bundle, String call) {
		// A Bundle without RESPONSE_CODE yields 0 and passes. For example, code 7 from
		// getPurchases throws IllegalStateException with "IabResult: getPurchases failed
		// (response: 7)".
		int response = bundle.getInt("RESPONSE_CODE");
		if (response != BILLING_RESPONSE_RESULT_OK) {
			throw new IllegalStateException(new IabResult(response, call + " failed").toString());
		}
	}

	private void logDebug(String msg) {
		if (mDebugLog) {
			Log.d("IabHelper", msg);
		}
	}
}
