/*
 * Robolectric tests that drive the Facebook bridge through NativeFacebookHelper's static native
 * entry points and read the recorded native callback lines back with waitForNative. Sessions are
 * either restored from a token saved in SharedPreferences before init, or made by playing the web
 * pages. For the pages, the test finds the shown dialog's WebView and hands its WebViewClient the
 * redirect URL the service would send. Graph, REST, photo and app-event calls land on
 * FacebookServer, whose edges the tests then inspect.
 */
package com.norletor.norletor.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.facebook.AccessTokenSource;
import com.facebook.AppEventsLogger;
import com.facebook.LoginActivity;
import com.facebook.SharedPreferencesTokenCachingStrategy;
import com.facebook.TokenCachingStrategy;
import com.norletor.threeaces.GameTest;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.FacebookServer;

public class FacebookTest extends GameTest {

    /** Starts the game with a cached login holding permissions, restored by the native init. */
    private void openSession(String... permissions) throws Exception {
        launch();
        Bundle cache = new Bundle();
        TokenCachingStrategy.putToken(cache, "cached");
        // Expiry is one hour ahead, so the restored token is still valid when the test checks it.
        TokenCachingStrategy.putExpirationMilliseconds(cache, System.currentTimeMillis() + 3600000);
        TokenCachingStrategy.putPermissions(cache, Arrays.asList(permissions));
        TokenCachingStrategy.putSource(cache, AccessTokenSource.WEB_VIEW);
        TokenCachingStrategy.putLastRefreshMilliseconds(cache, System.currentTimeMillis());
        new SharedPreferencesTokenCachingStrategy(activity).save(cache);
        // Init runs after the save, so it finds the cached token. The second argument is the
        // session delegate handle that later callbacks echo.
        NativeFacebookHelper.nativeInitWithSessionDelegate("1", 1);
    }

    private static WebView webView(View view) {
        // Depth-first search for the first WebView in the view tree, returning null when there is
        // none. On a view that is not a ViewGroup, the loop stops at once.
        if (view instanceof WebView) return (WebView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** The page of the dialog shown last. */
    private static WebView page() {
        // Only the dialog shown last is searched, and this throws if no dialog was ever shown.
        return webView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    /** Plays Facebook's answer to the page: it redirects to url. */
    private static void answer(WebView page, String url) {
        // Calling shouldOverrideUrlLoading directly makes the dialog handle the redirect as if the
        // page had navigated there.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url);
    }

    /** Opens the login screen that the game started and returns it with its page. */
    private ActivityController<LoginActivity> loginScreen(Intent login) {
        ActivityController<LoginActivity> screen = Robolectric.buildActivity(LoginActivity.class, login);
        // Sets the calling package to the game's own, as it is when the game starts the screen for
        // a result.
        shadowOf(screen.get()).setCallingPackage(activity.getPackageName());
        // setup() runs the screen through create, start and resume, after which its login page can
        // be found with page().
        return screen.setup();
    }

    @Test
    public void initRestoresACachedLogin() throws Exception {
        openSession("basic_info");
        // nativeIsSessionValid answers 1 for an open session and 0 otherwise.
        assertEquals(1, NativeFacebookHelper.nativeIsSessionValid());
        assertEquals("cached", NativeFacebookHelper.nativeGetToken());
    }

    @Test
    public void withoutCacheNothingBecomesActive() throws Exception {
        launch();
        NativeFacebookHelper.nativeInitWithSessionDelegate("1", 1);
        // Without a cached token, init leaves no active session at all.
        assertNull(com.facebook.Session.getActiveSession());
        assertEquals(0, NativeFacebookHelper.nativeIsSessionValid());
    }

    @Test
    public void authorizeLogsInThroughTheLoginPageOnceWithinTwoSeconds() throws Exception {
        launch();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        NativeFacebookHelper.nativeInitWithSessionDelegate("1", 7);
        // The second authorize follows the first at once and must start no second screen. The
        // scope in the page URL shows the first call's permissions were used.
        NativeFacebookHelper.nativeAuthorize(new String[] {"publish_actions"});
        NativeFacebookHelper.nativeAuthorize(new String[] {"basic_info"});
        Intent login = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        ActivityController<LoginActivity> screen = loginScreen(login);
        assertTrue(shadowOf(page()).getLastLoadedUrl().contains("scope=publish_actions"));
        answer(page(), "fbconnect://success#access_token=abc&expires_in=3600");
        // The login screen's result goes back to the game activity, where billing returns false
        // for it and the Facebook helper gets it.
        shadowOf(activity).receiveResult(login, shadowOf(screen.get()).getResultCode(), shadowOf(screen.get()).getResultIntent());
        // The line carries the handle 7 given at init and nothing after it.
        assertEquals("nativeLoginDidComplete 7 ", waitForNative("nativeLoginDidComplete"));
        assertEquals("abc", NativeFacebookHelper.nativeGetToken());
    }

    @Test
    public void canceledLoginReachesTheDelegateAsError() throws Exception {
        launch();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        NativeFacebookHelper.nativeInitWithSessionDelegate("1", 7);
        NativeFacebookHelper.nativeAuthorize(new String[] {"basic_info"});
        // A canceled result with no data Intent stands for the user leaving the login screen.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // The error text is "null", not the "canceled" that FBLoginDelegate.onCancel would send.
        assertEquals("nativeLoginDidFail 7 null", waitForNative("nativeLoginDidFail"));
        assertEquals(0, NativeFacebookHelper.nativeIsSessionValid());
    }

    @Test
    public void logoutClosesTheSessionAndForgetsTheToken() throws Exception {
        openSession("basic_info");
        NativeFacebookHelper.nativeLogout();
        assertEquals(0, NativeFacebookHelper.nativeIsSessionValid());
        // Logout also cleared the saved cache, so a later init would not restore the session.
        assertFalse(TokenCachingStrategy.hasTokenInformation(new SharedPreferencesTokenCachingStrategy(activity).load()));
    }

    @Test
    public void requestsDialogHandsItsResultToTheDelegate() throws Exception {
        openSession("basic_info");
        // This form takes a dialog name and a handle, with no params.
        NativeFacebookHelper.nativeDialog("apprequests", 4);
        WebView page = page();
        assertTrue(shadowOf(page).getLastLoadedUrl().contains("/dialog/apprequests?"));
        // to%5B0%5D decodes to to[0]. Each redirect query value arrives as a JSON string, so
        // request=99 becomes "99".
        answer(page, "fbconnect://success?request=99&to%5B0%5D=5");
        assertEquals("nativeDialogDidComplete 4 {\"to[0]\":\"5\",\"request\":\"99\"}", waitForNative("nativeDialog"));
    }

    @Test
    public void dialogCarriesTheJsonParamsAndMalformedJsonOrUnknownNameOpensNone() throws Exception {
        openSession("basic_info");
        // Malformed params JSON: the null check below shows no dialog opened for it.
        NativeFacebookHelper.nativeDialog("feed", "{bad", 5);
        // From the GL thread, as the game calls it: an unknown dialog opens none.
        Thread game = new Thread(() -> NativeFacebookHelper.nativeDialog("share", "{}", 5));
        game.start();
        game.join();
        shadowOf(activity.getMainLooper()).idle();
        // Null means neither call above showed a dialog in this test.
        assertNull(ShadowDialog.getLatestDialog());
        NativeFacebookHelper.nativeDialog("feed", "{\"link\":\"http://x\",\"name\":\"Aces\"}", 5);
        WebView page = page();
        // The params JSON becomes query arguments of the feed dialog URL.
        assertTrue(shadowOf(page).getLastLoadedUrl().matches(".*/dialog/feed\\?.*name=Aces.*"));
        answer(page, "fbconnect://success?post_id=12");
        assertEquals("nativeDialogDidComplete 5 {\"post_id\":\"12\"}", waitForNative("nativeDialog"));
    }

    @Test
    public void graphRequestsCountAndHandTheResponseToTheDelegate() throws Exception {
        openSession("basic_info");
        // The returned value rises by one per call: 1, then 2.
        assertEquals(1, NativeFacebookHelper.nativeRequestWithGraphPath("me", 8));
        assertEquals("nativeRequestDidComplete 8 {\"id\":\"me\"}", waitForNative("nativeRequestDidComplete"));
        assertEquals(2, NativeFacebookHelper.nativeRequestWithGraphPath("me/friends", 9));
        // The wait key includes handle 9, so it does not match the earlier line for 8.
        assertEquals("nativeRequestDidComplete 9 {\"data\":[]}", waitForNative("nativeRequestDidComplete 9"));
    }

    @Test
    public void graphRequestSendsItsParamsAndMethod() throws Exception {
        openSession("basic_info");
        NativeFacebookHelper.nativeRequestWithGraphPath("me/scores", "{\"score\":30}", "POST", 8);
        // The POST reply carries the new score's id, and the regex keeps just its digits for the
        // expected GET reply.
        String id = waitForNative("nativeRequestDidComplete 8").replaceAll(".*\"id\":\"(\\d+)\".*", "$1");
        NativeFacebookHelper.nativeRequestWithGraphPath("me/scores", "{\"limit\":5}", "GET", 9);
        // The GET lists the posted score with 30 as a string and the same id.
        assertEquals("nativeRequestDidComplete 9 {\"data\":[{\"score\":\"30\",\"id\":\"" + id + "\"}]}",
                waitForNative("nativeRequestDidComplete 9"));
    }

    @Test
    public void restMethodReachesTheRestServer() throws Exception {
        openSession("basic_info");
        NativeFacebookHelper.nativeRequestWithMethodName("stream.publish", "{\"message\":\"hello\"}", "POST", 10);
        // The REST reply is an object holding a numeric id, and the server keeps the posted
        // message under the method's edge.
        assertTrue(waitForNative("nativeRequestDidComplete 10").matches(".*\\{\"id\":\"\\d+\"\\}"));
        assertEquals("hello", FacebookServer.edge("stream.publish").getJSONObject(0).getString("message"));
    }

    @Test
    public void postPhotoCreatesTheAlbumOnceAndUploadsIntoIt() throws Exception {
        openSession("basic_info", "photo_upload");
        File photo = File.createTempFile("photo", ".png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(new byte[] {1, 2, 3});
        }
        NativeFacebookHelper.nativePostPhoto(photo.getPath(), 11);
        JSONArray albums = FacebookServer.edge("me/albums");
        // The first post creates the album and uploads into it, so wait until both are recorded.
        waitFor(() -> albums.length() == 1 && FacebookServer.edge(albums.getJSONObject(0).getString("id") + "/photos").length() == 1);
        // The second post must reuse the existing album instead of creating another.
        NativeFacebookHelper.nativePostPhoto(photo.getPath(), 11);
        JSONArray photos = FacebookServer.edge(albums.getJSONObject(0).getString("id") + "/photos");
        waitFor(() -> photos.length() == 2);
        assertEquals(1, albums.length());
        assertEquals("Puzzle Slots", albums.getJSONObject(0).getString("name"));
        assertTrue(photos.getJSONObject(1).has("picture"));
    }

    @Test
    public void postPhotoWithoutPhotoUploadAsksForThePhotoPermissions() throws Exception {
        openSession("basic_info");
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        // Without photo_upload in the cached permissions, posting starts the login screen instead
        // of uploading.
        NativeFacebookHelper.nativePostPhoto("photo.png", 11);
        loginScreen(shadowOf(activity).getNextStartedActivityForResult().intent);
        // %2C is an encoded comma, so the scope asks for both user_photos and photo_upload.
        assertTrue(shadowOf(page()).getLastLoadedUrl().contains("scope=user_photos%2Cphoto_upload"));
    }

    @Test
    public void logEventSendsActivationTutorialAndPurchaseButNoUnknownCurrency() throws Exception {
        launch();
        // Events are logged under app id 12, so they appear on the 12/activities edge.
        NativeFacebookHelper.nativeInitWithSessionDelegate("12", 1);
        // Codes 0, 1 and 2 select activation, tutorial completion and purchase, as the asserts
        // show. The ZZZ purchase must be dropped.
        NativeFacebookHelper.nativeLogEvent(0, null);
        NativeFacebookHelper.nativeLogEvent(2, "{\"price\":5,\"currencyCode\":\"ZZZ\"}");
        NativeFacebookHelper.nativeLogEvent(1, null);
        NativeFacebookHelper.nativeLogEvent(2, "{\"price\":0.99,\"currencyCode\":\"USD\"}");
        JSONArray sent = FacebookServer.edge("12/activities");
        // Events are queued on the SDK's executor; flush until the last one is sent.
        waitFor(() -> {
            AppEventsLogger.newLogger(activity, "12").flush();
            return sent.toString().contains("fb_mobile_purchase");
        });
        // Backslashes are removed so the escaped JSON inside the sent payload can be matched as
        // plain text.
        String events = sent.toString().replace("\\", "");
        assertTrue(events, events.contains("fb_mobile_activate_app") && events.contains("fb_mobile_tutorial_completion"));
        // The 0.99 USD purchase is sent as a value to sum plus a currency, while the ZZZ
        // purchase's 5 never appears.
        assertTrue(events, events.contains("\"_valueToSum\":0.99,\"fb_currency\":\"USD\""));
        assertFalse(events, events.contains("\"_valueToSum\":5"));
    }
}
