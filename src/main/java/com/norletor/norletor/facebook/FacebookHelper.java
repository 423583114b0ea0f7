/*
 * Connects a Cocos2d-x game to the Facebook Android SDK. It opens and closes sessions, shows
 * request and feed dialogs, sends Graph and REST requests, uploads a photo to an album and logs
 * app events. Results go back to the game through FBLoginDelegate, FBDialogDelegate and
 * FBRequestDelegate objects, each given an int handle. initWithSessionDelegate has to run first,
 * because it sets the app id, the login handle and the legacy Facebook and AsyncFacebookRunner
 * objects that request() needs. Nearly every method reads the static active Session, and many post
 * their work to the UI thread with runOnUiThread.
 */
package com.norletor.norletor.facebook;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.facebook.AppEventsLogger;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.SharedPreferencesTokenCachingStrategy;
import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.facebook.android.Util;
import com.facebook.model.GraphObject;
import com.facebook.widget.WebDialog;
import com.norletor.norletor.lib.Cocos2dxActivityExtension;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookHelper
{
    /**
     * Passed to setIsLegacy on the login and new-permissions requests; nothing here changes it, so
     * it stays false.
     */
    private static boolean IsLegacy = false;

    /**
     * mFacebook and mAsyncFacebookRunner are created only in initWithSessionDelegate and stay null
     * until then.
     */
    private Facebook mFacebook = null;
    private AsyncFacebookRunner mAsyncFacebookRunner = null;
    private Cocos2dxActivityExtension mActivity = null;
    private String mAppId;
    /**
     * Handle given to each FBLoginDelegate that authorize creates.
     */
    private int mSessionDelegate;
    /**
     * Incremented by each request call and returned as that call's id, so the first request
     * returns 1 and the second returns 2.
     */
    private int mRequestCounter = 0;

    /**
     * The active session from before an authorize attempt, restored if that attempt ends closed.
     * It is volatile because it is written on the UI thread and read in the SDK callback.
     */
    private volatile Session lastSession;
    /**
     * Access token of the last session that opened; getToken reads the active session instead of
     * this field.
     */
    private volatile String   token = "";
    /**
     * Time in milliseconds of the last authorize attempt that was accepted, used for the
     * two-second throttle.
     */
    private long   lastConnectTime = 0;

    public FacebookHelper(Cocos2dxActivityExtension aActivity) {
        mActivity = aActivity;
    }

    public Facebook getFacebook() {
        return mFacebook;
    }

    /**
     * Builds a session backed by the token cached in shared preferences. Only when a cached token
     * was loaded does it make that session active and reopen it for publishing, and its status
     * callback is empty, so the game receives no login result from this path.
     */
    public void initWithSessionDelegate(String aAppId, int aDelegate)
    {
        try {
            mAppId = aAppId;
            mSessionDelegate = aDelegate;
            mFacebook = new Facebook(mAppId);
            mAsyncFacebookRunner = new AsyncFacebookRunner(mFacebook);
            Session session = new Session.Builder(mActivity)
                                .setApplicationId(mAppId)
                                .setTokenCachingStrategy(new SharedPreferencesTokenCachingStrategy(mActivity))
                                .build();

            SessionState state = session.getState();
            // CREATED_TOKEN_LOADED means the caching strategy found a stored token. In any other
            // state the session is not made active and is left unopened.
            if(state.equals(SessionState.CREATED_TOKEN_LOADED)) {
                final FBLoginDelegate delegate = new FBLoginDelegate();
                delegate.setDelegate(mSessionDelegate);
                token = session.getAccessToken();
                Session.setActiveSession(session);

                Session.StatusCallback statusCallback = new Session.StatusCallback() {
                    public void call(Session session,
                            SessionState state, Exception exception) {
                    }
                };

                Session.OpenRequest request = new Session.OpenRequest(mActivity).setCallback(statusCallback);
                // Reopens with the same permissions that the cached token already carries.
                List<String> list = session.getPermissions();
                request.setPermissions(list);

                session.openForPublish(request);
            }

        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Must be called from the activity's onActivityResult, so that the active session can finish a
     * login or permission flow that went through another activity.
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode,
            Intent data) {
        Session session = Session.getActiveSession();
        if (session != null) {
            session.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    /**
     * On the UI thread, makes a fresh session active and opens it for publishing. When the session
     * opens, the delegate's onComplete runs on the GL thread; when it closes, the previous session
     * is restored and onError runs there instead.
     */
    public void authorize(String[] aPermissions)
    {
        try {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final FBLoginDelegate delegate = new FBLoginDelegate();
                    delegate.setDelegate(mSessionDelegate);
                    Session session = new Session.Builder(mActivity)
                                        .setApplicationId(mAppId)
                                        .setTokenCachingStrategy(new SharedPreferencesTokenCachingStrategy(mActivity))
                                        .build();

                    // Ignore repeated login attempts within two seconds
                    long now = System.currentTimeMillis();
                    // Example: a call at 1000 ms is accepted, a call at 2500 ms is dropped (1500 <
                    // 2000), and a call at 3100 ms is accepted. A dropped call discards the
                    // session built above and never reports to the delegate.
                    if(now - lastConnectTime < 2000)
                        return;
                    else
                        lastConnectTime = now;

                    // Saved before the swap so that a failed attempt can put the earlier session
                    // back.
                    lastSession = Session.getActiveSession();
                    Session.setActiveSession(session);

                    Session.StatusCallback statusCallback = new Session.StatusCallback() {

                        public void call(final Session session,
                                SessionState state, Exception exception) {
                            if(state.isOpened()) {
                                token = session.getAccessToken();
                                // Removed once it has handled a final state, so later state
                                // changes on this session don't call the delegate again.
                                session.removeCallback(this);
                                Cocos2dxActivityExtension.shared().runOnGLThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        delegate.onComplete(null);
                                    }
                                });
                            } else if(state.isClosed()) {
                                session.removeCallback(this);
                                // Undoes the swap made before opening, so a cancelled or failed
                                // login leaves the earlier session active.
                                Session.setActiveSession(lastSession);
                                Cocos2dxActivityExtension.shared().runOnGLThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        delegate.onError(null);
                                    }
                                });
                            }
                        }
                    };

                    // The basic login permission stands in when the game asks for none, which
                    // a publish request cannot open with.
                    Session.OpenRequest request = new Session.OpenRequest(mActivity)
                        .setPermissions(aPermissions.length > 0 ? aPermissions : new String[] {"basic_info"})
                        .setCallback(statusCallback);

                    // The request opens with IsLegacy, which is always false here.
                    request.setIsLegacy(IsLegacy);

                    session.openForPublish(request);
                }
            });
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clearing the token information also empties the shared-preferences cache, so a later
     * initWithSessionDelegate finds no token to load. With no active session, the exception is
     * caught and printed.
     */
    public void logout()
    {
        try {
            Session.getActiveSession().closeAndClearTokenInformation();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the active session, not the token field. Unlike the other methods it catches nothing,
     * so it throws when no session is active.
     */
    public String getToken()
    {
        return Session.getActiveSession().getAccessToken();
    }

    public int isSessionValid()
    {
        // Stays false, and the method returns 0, when there is no active session and the call
        // throws.
        Boolean res = false;
        try {
            res = Session.getActiveSession().getState().isOpened();
        } catch(Exception e) {
            e.printStackTrace();
        }
        return res ? 1 : 0;
    }

    /**
     * aDialog is ignored: this overload always builds an app-requests dialog without parameters.
     */
    public void dialog(final String aDialog, final int aDelegate)
    {
        try {
            final FBDialogDelegate delegate = new FBDialogDelegate();
            delegate.setDelegate(aDelegate);

            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    WebDialog requestsDialog = (
                        new WebDialog.RequestsDialogBuilder(Cocos2dxActivityExtension.shared(),
                            Session.getActiveSession())).setOnCompleteListener(delegate).build();

                    requestsDialog.show();
                }
            });
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only "apprequests" and "feed" build a dialog. Any other name shows nothing, and the delegate
     * is never called.
     */
    public void dialog(final String aDialog, final String aParams, final int aDelegate)
    {
        try {
            final FBDialogDelegate delegate = new FBDialogDelegate();
            delegate.setDelegate(aDelegate);
            // Parsed on the calling thread, so malformed JSON is caught here and nothing is posted
            // to the UI thread.
            final Bundle param = toBundle(aParams);

            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    WebDialog requestsDialog = null;

                    if(aDialog.equals("apprequests")) {

                        requestsDialog = (new WebDialog.RequestsDialogBuilder(Cocos2dxActivityExtension.shared(),
                            Session.getActiveSession(), param )).setOnCompleteListener(delegate).build();

                    } else if(aDialog.equals("feed")) {

                        WebDialog.FeedDialogBuilder builder = new WebDialog.FeedDialogBuilder(Cocos2dxActivityExtension.shared(),
                            Session.getActiveSession(), param ).setOnCompleteListener(delegate);

                        requestsDialog = builder.build();
                    }

                    if(requestsDialog != null)
                        requestsDialog.show();
                }
            });
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /** The fields of the JSON text aParams as Bundle strings. */
    private static Bundle toBundle(String aParams) throws JSONException
    {
        // Each value is read with getString, so non-string values arrive as text; for example,
        // {"to":"12","n":5} gives to="12" and n="5".
        Bundle param = new Bundle();
        JSONObject json = Util.parseJson(aParams);
        Iterator<String> it_key = json.keys();

        while(it_key.hasNext()){
            String key = it_key.next();
            String val = json.getString(key);
            param.putString(key,val);
        }
        return param;
    }

    /**
     * The id is taken on the calling thread and returned before the request runs. The delegate
     * receives the JSON text of the response's graph object. If reading it throws, the exception
     * is printed and the delegate is not called.
     */
    public int requestWithGraphPath(final String aGraphPath, final int aDelegate)
    {
        mRequestCounter++;
        try {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final FBRequestDelegate listener = new FBRequestDelegate();
                    listener.setDelegate(aDelegate);
                    Request request = Request.newGraphPathRequest(Session.getActiveSession(), aGraphPath, new Request.Callback() {
                        @Override
                        public void onCompleted(Response response) {
                            try {
                                GraphObject graph_obj = response.getGraphObject();
                                JSONObject obj = graph_obj.getInnerJSONObject();
                                String str = obj.toString();
                                listener.onComplete(str, null);
                            } catch(Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    request.executeAsync();
                }
            });
        } catch(Exception e) {
            e.printStackTrace();
        }

        return mRequestCounter;
    }

    public int requestWithGraphPath(String aGraphPath, String aParams, String aHttpMethod,
            int aDelegate)
    {
        // A graph request: request() gets a null method name, so no "method" key is added.
        return request(aGraphPath, null, aParams, aHttpMethod, aDelegate);
    }

    public int requestWithMethodName(String aMethodName, String aParams,
            String aHttpMethod, int aDelegate)
    {
        // A REST call: the graph path is null and the method name goes into the parameters under
        // "method".
        return request(null, aMethodName, aParams, aHttpMethod, aDelegate);
    }

    /**
     * Sends the request with the active session through the legacy runner: to aGraphPath, or, when
     * it is null, to the REST method aMethodName. The delegate receives the response text.
     */
    private int request(String aGraphPath, String aMethodName, String aParams, String aHttpMethod,
            int aDelegate)
    {
        mRequestCounter++;
        try {
            FBRequestDelegate listener = new FBRequestDelegate();
            listener.setDelegate(aDelegate);
            Bundle param = toBundle(aParams);
            // For REST calls the SDK reads the method name from this parameter.
            if(aMethodName != null)
                param.putString("method", aMethodName);

            // Copies the current active session into the legacy object before each call, so
            // requests use whichever session authorize last made active.
            mFacebook.setSession(Session.getActiveSession());
            mAsyncFacebookRunner.request(aGraphPath, param, aHttpMethod, listener, null);
        } catch(Exception e) {
            e.printStackTrace();
        }

        return mRequestCounter;
    }

    /**
     * With "photo_upload" granted, lists the user's albums, posts the image to the album named
     * "Puzzle Slots", and creates that album first if no page holds it. Without the permission it
     * only asks for "user_photos" and "photo_upload" and returns, so the caller must call again
     * once they are granted. No result is reported to the game.
     */
    public void postPhoto(final String aPath, final int aDelegate)
    {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                Boolean res = Session.getActiveSession().getPermissions().contains("photo_upload");
                if(res) {

                    // Runs after the album is created: takes the new album's id from the response
                    // and posts the image to id/photos.
                    final Request.Callback albumCreatedCallback = new Request.Callback() {
                        @Override
                        public void onCompleted(Response response)  {
                            try {
                                GraphObject graph_obj = response.getGraphObject();
                                JSONObject obj = graph_obj.getInnerJSONObject();
                                String id = obj.getString("id");

                                // The file at aPath is decoded into a Bitmap and sent as the
                                // "picture" parameter.
                                Bitmap image = BitmapFactory.decodeFile(aPath);
                                Bundle parameters = new Bundle(1);
                                parameters.putParcelable("picture", image);
                                parameters.putString("message", "#PuzzleSlots #Puzzle #Slots");

                                // The callback is empty, so whether the upload succeeded is
                                // neither checked nor reported.
                                Request request = new Request(
                                        Session.getActiveSession(),
                                        id + "/photos",
                                        parameters,
                                        HttpMethod.POST,
                                        new Request.Callback() {
                                            @Override
                                            public void onCompleted(Response response) {
                                            }
                                        });

                                request.executeAsync();

                            } catch(Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };

                    final Request.Callback albumsListedCallback = new Request.Callback() {
                        @Override
                        public void onCompleted(Response response)  {
                            try {
                                GraphObject graph_obj = response.getGraphObject();
                                JSONArray arr = graph_obj.getInnerJSONObject().getJSONArray("data");

                                JSONObject obj;
                                String name;
                                Boolean is_find = false;
                                String id = "";
                                // Scans every album on this page; if several share the name, the
                                // id of the last one wins.
                                for(int i = 0; i < arr.length();i++)
                                {
                                    obj = arr.getJSONObject(i);
                                    name = obj.getString("name");
                                    if(name.equals("Puzzle Slots")) {
                                        id = obj.getString("id");
                                        is_find = true;
                                    }
                                }

                                if(is_find) { // Photo album is found, post photo to this album.

                                    Bitmap image = BitmapFactory.decodeFile(aPath);
                                    Bundle parameters = new Bundle(1);
                                    parameters.putParcelable("picture", image);
                                    parameters.putString("message", "#PuzzleSlots #Puzzle #Slots");

                                    Request request = new Request(
                                            Session.getActiveSession(),
                                            id + "/photos",
                                            parameters,
                                            HttpMethod.POST,
                                            new Request.Callback() {
                                                @Override
                                                public void onCompleted(Response response) {
                                                }
                                            });

                                    request.executeAsync();

                                } else { // Photo album 'Puzzle Slots' not found, create new album named 'Puzzle Slots' and upload photo there
                                    // A null next request means this was the last page of albums.
                                    Request next = response.getRequestForPagedResults(Response.PagingDirection.NEXT);
                                    if(next != null) { // Unless a later page of albums holds it
                                        // Reuses this callback, so each later page is searched the
                                        // same way until a match or the last page.
                                        next.setCallback(this);
                                        next.executeAsync();
                                        return;
                                    }
                                    try {
                                        Bundle parameters = new Bundle(1);
                                        parameters.putString("name", "Puzzle Slots");
                                        Request request = new Request(
                                            Session.getActiveSession(),
                                            "me/albums",
                                            parameters,
                                            HttpMethod.POST,
                                            albumCreatedCallback);

                                        request.executeAsync();

                                    } catch(Exception e1) {
                                        e1.printStackTrace();
                                    }
                                }
                            } catch(Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };

                    // Lists the albums first. albumsListedCallback then uploads directly or creates
                    // the album through albumCreatedCallback.
                    Request.executeGraphPathRequestAsync(Session.getActiveSession(), "me/albums", albumsListedCallback);

                } else {
                    // Request the missing photo permissions
                    List<String> list = new ArrayList<String>();
                    // Both permissions are requested together, as publish permissions, on the
                    // active session.
                    list.add("user_photos");
                    list.add("photo_upload");
                    Session.NewPermissionsRequest request = new Session.NewPermissionsRequest(mActivity, list);

                    // Added before the request is sent, so it hears the state change that the
                    // request causes.
                    Session.getActiveSession().addCallback(new Session.StatusCallback() {
                        public void call(Session session, SessionState state, Exception exception) {
                            // Heard once, so repeated calls leave no listeners behind.
                            session.removeCallback(this);
                        }
                    });

                    request.setIsLegacy(IsLegacy);
                    Session.getActiveSession().requestNewPublishPermissions(request);

                    return;
                }
            }
        });
    }

    /**
     * Event codes: 0 activates the app, 1 logs tutorial completion and 2 logs a purchase; any
     * other code does nothing. For example, {"price":1.99,"currencyCode":"USD"} logs 1.99 in USD,
     * and an unknown currency code throws inside the try and is printed.
     */
    public void logEvent(int aEvent, String aJsonData) {
        try {
            // A logger is built on every call, even for codes 0 and unknown codes, where it is not
            // used.
            AppEventsLogger logger = AppEventsLogger.newLogger(mActivity, mAppId);
            switch(aEvent) {
                case 0:
                    AppEventsLogger.activateApp(mActivity, mAppId);
                    break;
                case 1:
                    logger.logEvent("fb_mobile_tutorial_completion");
                    break;
                case 2:
                    JSONObject json = Util.parseJson(aJsonData);
                    double price = json.getDouble("price");
                    String currency = json.getString("currencyCode");
                    BigDecimal dec = BigDecimal.valueOf(price);
                    Currency cur = Currency.getInstance(currency);
                    logger.logPurchase(dec, cur);
                    break;
                default:
                    break;
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

}
