package com.evvolia.google;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.android.vending.billing.PlayStoreStandIn;
import com.unity3d.player.UnityPlayer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The device side for the tests and the example: Play's billing service, found and bound as on a phone. */
final class PlayStoreHost {
	static PlayStoreStandIn install(Map<String, String> prices) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PlayStoreStandIn store = new PlayStoreStandIn(app, prices);
		ComponentName component = new ComponentName(IabHelper.VENDING_PACKAGE, "com.android.vending.billing.InAppBillingService");
		ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
		// Registering the service and its intent filter lets startSetup's queryIntentServices find
		// Play; without it setup reports 3.
		packageManager.addServiceIfNotPresent(component);
		packageManager.addIntentFilterForService(component, new IntentFilter(IabHelper.BIND_ACTION));
		Intent bindIntent = new Intent(IabHelper.BIND_ACTION).setPackage(IabHelper.VENDING_PACKAGE);
		// Binding with exactly this intent connects to the in-process store, which asInterface
		// then finds as a local interface.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindIntent, component, store);
		return store;
	}

	/** What Unity received so far, as "method message", after the main looper has run what was posted. */
	static List<String> sent() {
		// Idling first runs posted work, such as service connections and consume results, so their
		// messages are included.
		shadowOf(Looper.getMainLooper()).idle();
		List<String> sent = new ArrayList<String>();
		for (String[] m : UnityPlayer.messages) {
			sent.add(m[1] + " " + m[2]);
		}
		return sent;
	}
}
