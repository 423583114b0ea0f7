/*
 * Launches the game through GameTest and checks what creating and destroying it leave behind: the
 * shared activity, its Facebook and billing helpers, no native calls at start, and the billing
 * helper released with its Play Store binding undone.
 */
package com.norletor.threeaces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.norletor.norletor.lib.Cocos2dxActivityExtension;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ThreeacesTest extends GameTest {

    @Test
    public void startLoadsTheGameAndSetsUpItsHelpers() throws Exception {
        launch();
        assertSame(activity, Cocos2dxActivityExtension.shared());
        assertTrue(activity.getFacebook() != null);
        assertTrue(activity.getPurchasesHalper().mIsEndSetup);
        assertTrue(natives().isEmpty());
    }

    @Test
    public void destroyDisposesTheBillingHelper() throws Exception {
        launch();
        controller.destroy();
        assertNull(activity.getPurchasesHalper().mHelper);
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
    }
}
