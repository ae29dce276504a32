/*
 * Drives EvvoliaIAB as a Unity script would and checks the messages it sends, read through
 * PlayStoreHost.sent() as "method message" strings. Each test starts with UnityPlayer.messages
 * cleared. Most tests install PlayStoreStandIn with a at $0.99 and b at $1.99 and begin from a
 * finished setup. Buy screens are answered with Robolectric's receiveResult, and store.pay
 * supplies paid result data. Steps that end in a consume are awaited with sentOnceConsumed, which
 * polls.
 */
package com.evvolia.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.PlayStoreStandIn;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class EvvoliaIABTest {
	private PlayStoreStandIn store;

	@Before
	public void clearMessages() {
		UnityPlayer.messages.clear();
	}

	/**
	 * Installs no store here, so the setup result depends on whether PlayStoreHost.install ran
	 * first.
	 */
	private EvvoliaIAB startGame(String productCodes) {
		EvvoliaIAB game = Robolectric.buildActivity(EvvoliaIAB.class).setup().get();
		game.SetEventListenerObjectName("Shop");
		game.Initilaize("game-1", true, false, productCodes, false);
		return game;
	}

	private EvvoliaIAB startGameWithStore() throws Exception {
		// Registers the store so the billing bind intent resolves and binds to it; this must
		// happen before setup starts.
		store = PlayStoreHost.install(Map.of("a", "$0.99", "b", "$1.99"));
		EvvoliaIAB game = startGame("a,b");
		// sent() idles the main looper, so the posted connection callback runs and setup reports 0
		// here.
		assertEquals(List.of("onSetupFinished 0"), PlayStoreHost.sent());
		UnityPlayer.messages.clear();
		return game;
	}

	/** Starts buying sku and returns the buy screen's intent. */
	private Intent buy(EvvoliaIAB game, String sku) {
		game.PurchaseItem(sku);
		assertEquals(List.of("onPurchaseStart " + sku), PlayStoreHost.sent());
		// receiveResult needs the buy screen's intent to answer it, so this takes it from what the
		// Activity started for result.
		return shadowOf(game).getNextStartedActivityForResult().intent;
	}

	private static List<String> sentOnceConsumed(int count) throws InterruptedException {
		// Polls up to 500 times at 10 ms, about 5 seconds; each sent() call idles the main looper,
		// so a result posted from another thread gets delivered.
		for (int i = 0; i < 500 && PlayStoreHost.sent().size() < count; i++) {
			Thread.sleep(10);
		}
		return PlayStoreHost.sent();
	}

	@Test
	public void setupReportsBillingResponse() throws Exception {
		startGameWithStore();
	}

	@Test
	public void withoutPlayBillingSetupSendsThreeAndDropsTheHelper() {
		// No store is installed, so no service resolves and setup reports 3; the later price and
		// recovery requests are expected to add no message.
		EvvoliaIAB game = startGame("a,b");
		game.RequestSKUPrices();
		game.CheckRecoveryPurchase();
		assertEquals(List.of("onSetupFinished 3"), PlayStoreHost.sent());
	}

	@Test
	public void pricesComeInProductCodeOrderOrErrorWhenOneIsMissing() throws Exception {
		EvvoliaIAB game = startGameWithStore();
		game.RequestSKUPrices();
		game.Initilaize("game-1", true, false, "b,c", false);
		PlayStoreHost.sent(); // lets the second setup finish
		game.RequestSKUPrices();
		// The first request sends a's and b's prices joined with "@" in product code order. After
		// reinitialising with "b,c", c has no price, so the whole answer is "Error".
		assertEquals(List.of("onRecivedSKUPrice $0.99@$1.99", "onSetupFinished 0", "onRecivedSKUPrice Error"), PlayStoreHost.sent());
	}

	@Test
	public void paidPurchaseIsConsumedAndCancelledOrUnknownOneIsAnError() throws Exception {
		EvvoliaIAB game = startGameWithStore();
		Intent buyScreen = buy(game, "a");
		// store.pay records a as owned and returns the paid result data that the buy screen hands
		// back.
		shadowOf(game).receiveResult(buyScreen, Activity.RESULT_OK, store.pay("a"));
		assertEquals(List.of("onPurchaseStart a", "onPurchaseFinished a"), sentOnceConsumed(2));
		// After the consume, the store owns nothing.
		assertTrue(store.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST").isEmpty());

		UnityPlayer.messages.clear();
		shadowOf(game).receiveResult(buy(game, "b"), Activity.RESULT_CANCELED, null);
		assertEquals(List.of("onPurchaseStart b", "onError -1005"), PlayStoreHost.sent());

		UnityPlayer.messages.clear();
		game.PurchaseItem("c");
		// c is not sold, so getBuyIntent answers 4, and the error message is expected before
		// onPurchaseStart.
		assertEquals(List.of("onError 4", "onPurchaseStart c"), PlayStoreHost.sent());
	}

	@Test
	public void recoveryConsumesAnOwnedPurchasePastAProductCodeWithoutDetails() throws Exception {
		EvvoliaIAB game = startGameWithStore();
		// b becomes owned without a buy screen, as if a purchase had never been consumed.
		store.pay("b");
		game.Initilaize("game-1", true, false, "c,b", false);
		PlayStoreHost.sent(); // lets the second setup finish
		UnityPlayer.messages.clear();
		game.CheckRecoveryPurchase();
		// The expected order is a start for b, then one with an empty SKU for c, which has no
		// details, then b's consumed purchase.
		assertEquals(List.of("onRecoveryPurchaseStart b", "onRecoveryPurchaseStart ", "onPurchaseFinished b"), sentOnceConsumed(3));
	}

	@Test
	public void actionResultDelegateForwardsToTheGame() throws Exception {
		EvvoliaIAB game = startGameWithStore();
		buy(game, "a");
		// The result goes through ActionResultDelegate with RC_REQUEST and is expected to finish
		// the purchase just as a direct result does.
		new ActionResultDelegate(game).onActivityResult(EvvoliaIAB.RC_REQUEST, Activity.RESULT_OK, store.pay("a"));
		assertEquals(List.of("onPurchaseStart a", "onPurchaseFinished a"), sentOnceConsumed(2));
	}
}
