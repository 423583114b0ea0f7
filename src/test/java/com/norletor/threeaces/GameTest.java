package com.norletor.threeaces;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.Session;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import standin.FacebookServer;
import standin.PlayStore;

/**
 * Starts the game as Android does, with the Play Store and Facebook's servers stood in, and reads
 * what the native game receives.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTest {

    protected PlayStore store;
    protected ActivityController<threeaces> controller;
    protected threeaces activity;

    @Before
    public void startFacebookServer() throws Exception {
        FacebookServer.start();
    }

    @After
    public void clearSession() {
        Session.setActiveSession(null);
    }

    /** Starts the game with a Play Store that sells "coins". */
    protected threeaces launch() throws Exception {
        store = PlayStore.install(RuntimeEnvironment.getApplication());
        store.addProduct("coins", "100 coins", 990000, "USD");
        controller = Robolectric.buildActivity(threeaces.class).setup();
        return activity = controller.get();
    }

    /** The calls the native game received, each "<method> [<delegate>] <text>". */
    protected static List<String> natives() {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("threeaces")) lines.add(item.msg);
        return lines;
    }

    /** Runs the main looper until the native game received a call starting with prefix. */
    protected static String waitForNative(String prefix) throws Exception {
        String[] found = new String[1];
        waitFor(() -> {
            for (String line : natives()) if (line.startsWith(prefix)) found[0] = line;
            return found[0] != null;
        });
        return found[0];
    }

    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; !condition.call(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
