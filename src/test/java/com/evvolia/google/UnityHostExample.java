/*
 * Runs one Unity session end to end against the plug-ins and prints every message Unity would
 * receive, then the country ISO. The device has two gem packs priced and its network country set
 * to "kr". The main looper is idled after each call, so callbacks posted there, such as the
 * billing connection, run before the next step. The purchase is answered with RESULT_CANCELED, so
 * it ends unpaid before recovery is checked.
 */
package com.evvolia.google;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.evvolia.unitygetcountryiso.PluginActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** The start: plays a Unity script's part against the plug-ins, on a device with the Play store stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
	@Test
	public void run() throws Exception {
		PlayStoreHost.install(Map.of("gem_pack_small", "$0.99", "gem_pack_large", "$4.99"));
		EvvoliaIAB game = Robolectric.buildActivity(EvvoliaIAB.class).setup().get();
		shadowOf((TelephonyManager) game.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("kr");

		game.SetEventListenerObjectName("IABListener");
		game.Initilaize("zombie", true, true, "gem_pack_small,gem_pack_large", false);
		idle();
		game.RequestSKUPrices();
		idle();
		game.PurchaseItem("gem_pack_small");
		idle();
		shadowOf(game).receiveResult(shadowOf(game).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		idle();
		game.CheckRecoveryPurchase();
		idle();
		String country = new PluginActivity().GetCountryISO(game);

		for (String[] m : UnityPlayer.messages) {
			System.out.println(m[0] + " " + m[1] + " \"" + m[2] + "\"");
		}
		System.out.println("GetCountryISO \"" + country + "\"");
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
