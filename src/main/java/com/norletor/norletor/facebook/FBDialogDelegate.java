/*
 * Turns the end of a web dialog into one native callback that carries the int handle from
 * setDelegate. An error goes to nativeDialogDidFail as its toString. Otherwise each returned value
 * is copied into a JSON object, and that object's text goes to nativeDialogDidComplete.
 */
package com.norletor.norletor.facebook;

import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.widget.WebDialog;

import org.json.JSONObject;

/**
 * Hands the values a WebDialog ends with, as JSON text, or its error to the native dialog delegate.
 */
public class FBDialogDelegate implements WebDialog.OnCompleteListener
{
    private int mDelegate;

    public void setDelegate(int aDelegate) {
        mDelegate = aDelegate;
    }

    public void onComplete(Bundle values, FacebookException error) {
        if(error != null) {
            nativeDialogDidFail(mDelegate, error.toString());
            return;
        }
        try {
            JSONObject json = new JSONObject();
            for(String key : values.keySet()) {
                // JSONObject.put keeps the Bundle's value types. A null values Bundle, or a put
                // that throws, is caught below and reported as a failure instead of a completion.
                json.put(key, values.get(key));
            }
            nativeDialogDidComplete(mDelegate, json.toString());
        } catch(Exception e) {
            nativeDialogDidFail(mDelegate, e.toString());
        }
    }

    native void nativeDialogDidComplete(int aDelegate, String aJsonData);
    native void nativeDialogDidFail(int aDelegate, String aError);
}
