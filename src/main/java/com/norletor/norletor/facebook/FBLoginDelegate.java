/*
 * Passes the end of a login dialog to native code with the handle from setDelegate. Success calls
 * nativeLoginDidComplete. A Facebook error, a dialog error or a cancel each call
 * nativeLoginDidFail with a text.
 */
package com.norletor.norletor.facebook;

import android.os.Bundle;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

/**
 * Hands the outcome of a login to the native session delegate.
 */
public class FBLoginDelegate implements Facebook.DialogListener
{
    private int mDelegate;

    public void setDelegate(int aDelegate) {
        mDelegate = aDelegate;
    }

    public void onComplete(Bundle values) {
        nativeLoginDidComplete(mDelegate);
    }

    public void onFacebookError(FacebookError e) {
        // String.valueOf turns a null error into "null" instead of throwing.
        nativeLoginDidFail(mDelegate, String.valueOf(e));
    }

    public void onError(DialogError e) {
        nativeLoginDidFail(mDelegate, String.valueOf(e));
    }

    public void onCancel() {
        nativeLoginDidFail(mDelegate, "canceled");
    }

    native void nativeLoginDidComplete(int aDelegate);
    native void nativeLoginDidFail(int aDelegate, String aError);
}
