package com.norletor.threeaces;

import com.norletor.norletor.facebook.NativeFacebookHelper;
import com.norletor.norletor.purchases.PurchasesHalper;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the game with the stand-ins in place, makes the native game's first calls and prints
 * what it receives.
 */
public class StartGame extends GameTest {

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        launch();
        PurchasesHalper.nativeGetPriceByKey("[\"coins\"]");
        NativeFacebookHelper.nativeInitWithSessionDelegate("1234", 1);
        NativeFacebookHelper.nativeRequestWithGraphPath("me", 2);
        waitForNative("nativePriceDidComplateLoad");
        waitForNative("nativeRequestDidComplete");
    }
}
