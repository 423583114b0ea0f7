/*
 * Robolectric tests of the purchase bridge that call PurchasesHalper's static native entry points
 * as the game would and check the native callbacks recorded by GameTest. The inherited store keeps
 * owned purchases in store.mOwned. Its purchases do not pass the signature check, so a successful
 * buy is played by calling the halper's purchase listener directly. The refusal test feeds an
 * unverifiable signature through onActivityResult.
 */
package com.norletor.norletor.purchases;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.norletor.norletor.lib.Constants;
import com.norletor.threeaces.GameTest;
import com.norletor.threeaces.threeaces;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class PurchasesTest extends GameTest {

    /** Makes the store own a paid purchase of sku, as after a buy; returns its JSON. */
    private String paid(String sku) throws Exception {
        // purchaseState 0 with an empty payload. The token comes from the sku, so "coins" gets
        // "token.coins", the key the provide test expects to vanish.
        String json = new JSONObject().put("orderId", "order.1").put("productId", sku).put("purchaseState", 0)
                .put("developerPayload", "").put("purchaseToken", "token." + sku).toString();
        store.mOwned.put("token." + sku, json);
        return json;
    }

    /** Launches the game, loads the prices, then a verified purchase of "coins" reaches the listener. */
    private String buyBehindTheSignatureCheck() throws Exception {
        launch();
        String json = paid("coins");
        PurchasesHalper.nativeGetPriceByKey("[\"coins\"]");
        // Waiting for the price callback means the inventory query has finished before the
        // purchase is played.
        waitForNative("nativePriceDidComplateLoad");
        // Calls the listener that handleActivityResult would call after verification, which skips
        // the signature check.
        activity.getPurchasesHalper().mPurchaseFinishedListener.onIabPurchaseFinished(
                new IabResult(IabHelper.BILLING_RESPONSE_RESULT_OK, "Success"), new Purchase(json));
        assertEquals("nativeDidComplatePurchase " + json, waitForNative("nativeDidComplatePurchase"));
        return json;
    }

    @Test
    public void pricesOfTheKnownProductsReachTheGame() throws Exception {
        launch();
        PurchasesHalper.nativeGetPriceByKey("[\"coins\",\"gems\"]");
        assertEquals("nativePriceDidComplateLoad [{\"key\":\"coins\",\"localizedTitle\":\"100 coins\",\"price\":0.99,"
                + "\"localizedPrice\":\"0.99 USD\",\"currencyCode\":\"USD\"}]", waitForNative("nativePriceDidComplateLoad"));
    }

    @Test
    public void withoutTheStoreSetupFailsAndNothingRuns() {
        // Built without launch(), so no store is set up and setup never finishes.
        threeaces game = Robolectric.buildActivity(threeaces.class).setup().get();
        assertFalse(game.getPurchasesHalper().mIsEndSetup);
        PurchasesHalper.nativeGetPriceByKey("[\"coins\"]");
        PurchasesHalper.nativePurchaseItem("coins");
        assertFalse(game.getPurchasesHalper().mIsStartPurchase);
        // Idling lets any posted callback run, so an empty natives list shows neither call reached
        // native code.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(natives().isEmpty());
    }

    @Test
    public void unpaidBuyEndsTheFlowAndASecondBuyMeanwhileIsIgnored() throws Exception {
        launch();
        PurchasesHalper.nativePurchaseItem("coins");
        ShadowActivity.IntentSenderRequest buyScreen = shadowOf(activity).getLastIntentSenderRequest();
        assertEquals(Constants.CODE_PURCHASES_ACTIVITY, buyScreen.requestCode);
        PurchasesHalper.nativePurchaseItem("coins");
        // A second buy while the first flow is open starts no new screen, because the last request
        // is still the same object.
        assertSame(buyScreen, shadowOf(activity).getLastIntentSenderRequest());
        // The store answers the buy screen without a payment, which ends the flow.
        store.answerBuyFlow(activity);
        assertFalse(activity.getPurchasesHalper().mIsStartPurchase);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(natives().isEmpty());
    }

    @Test
    public void purchasesWhoseSignatureDoesNotVerifyAreRefused() throws Exception {
        launch();
        String json = paid("coins");
        PurchasesHalper.nativeGetPriceByKey("[\"coins\"]");
        waitForNative("nativePriceDidComplateLoad");
        // The owned purchase failed verification during the inventory query, so the inventory does
        // not hold it.
        assertNull(activity.getPurchasesHalper().mInventory.getPurchase("coins"));
        PurchasesHalper.nativePurchaseItem("coins");
        // The data is the owned purchase's JSON, but the signature extra does not verify, so
        // handleActivityResult refuses it.
        shadowOf(activity).callOnActivityResult(Constants.CODE_PURCHASES_ACTIVITY, Activity.RESULT_OK, new Intent()
                .putExtra("INAPP_PURCHASE_DATA", json).putExtra("INAPP_DATA_SIGNATURE", "c2lnbmVk"));
        assertFalse(activity.getPurchasesHalper().mIsStartPurchase);
        assertFalse(natives().toString().contains("nativeDidComplatePurchase"));
    }

    @Test
    public void restoreSendsTheOwnedPurchasesAgain() throws Exception {
        buyBehindTheSignatureCheck();
        PurchasesHalper.nativeRestorePurchases();
        // Restore sends each owned purchase again, so the count of purchase callbacks rises from
        // one to two.
        waitFor(() -> natives().stream().filter(line -> line.startsWith("nativeDidComplatePurchase")).count() == 2);
    }

    @Test
    public void provideConsumesThePurchaseAtTheStore() throws Exception {
        buyBehindTheSignatureCheck();
        assertTrue(store.mOwned.containsKey("token.coins"));
        PurchasesHalper.nativeProvideItem("coins");
        // Providing the item consumes it at the store, which removes its token from the owned map.
        assertFalse(store.mOwned.containsKey("token.coins"));
    }
}
