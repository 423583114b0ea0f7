/*
 * Passes the result of an asynchronous request to native code with the handle from setDelegate.
 * The response text goes to nativeRequestDidComplete. Each of the four error callbacks passes the
 * exception's toString to nativeRequestDidFail. No method reads the state argument.
 */
package com.norletor.norletor.facebook;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.FacebookError;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

/**
 * Hands a request's response text, or its error, to the native request delegate.
 */
public class FBRequestDelegate implements AsyncFacebookRunner.RequestListener
{
    private int mDelegate;

    public void setDelegate(int aDelegate) {
        mDelegate = aDelegate;
    }

    public void onComplete(String response, Object state) {
        // The response is handed on unparsed, so native code gets the server's text as sent.
        nativeRequestDidComplete(mDelegate, response);
    }

    public void onIOException(IOException e, Object state) {
        nativeRequestDidFail(mDelegate, e.toString());
    }

    public void onFileNotFoundException(FileNotFoundException e, Object state) {
        nativeRequestDidFail(mDelegate, e.toString());
    }

    public void onMalformedURLException(MalformedURLException e, Object state) {
        nativeRequestDidFail(mDelegate, e.toString());
    }

    public void onFacebookError(FacebookError e, Object state) {
        nativeRequestDidFail(mDelegate, e.toString());
    }

    native void nativeRequestDidComplete(int aDelegate, String aJsonData);
    native void nativeRequestDidFail(int aDelegate, String aError);
}
