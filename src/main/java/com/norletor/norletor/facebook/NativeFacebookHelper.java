/*
 * Static entry points that forward each call to the FacebookHelper held by the shared
 * Cocos2dxActivityExtension, passing arguments through and returning results unchanged.
 */
package com.norletor.norletor.facebook;

import com.norletor.norletor.lib.Cocos2dxActivityExtension;

public class NativeFacebookHelper
{
    /**
     * Must run before the request methods, which depend on the objects this call creates.
     */
    public static void nativeInitWithSessionDelegate(String aAppId, int aDelegate) {
        Cocos2dxActivityExtension.shared().getFacebook().initWithSessionDelegate(aAppId, aDelegate);
    }

    public static void nativeAuthorize(String[] aPermissions) {
        Cocos2dxActivityExtension.shared().getFacebook().authorize(aPermissions);
    }

    public static void nativeLogout() {
        Cocos2dxActivityExtension.shared().getFacebook().logout();
    }
    
    public static void nativeLogEvent(int aEvent, String aJsonData) {
        Cocos2dxActivityExtension.shared().getFacebook().logEvent(aEvent, aJsonData);
    }

    /**
     * Throws when no session is active, because the helper's getToken catches nothing.
     */
    public static String nativeGetToken() {
        return Cocos2dxActivityExtension.shared().getFacebook().getToken();
    }
    
    public static int nativeIsSessionValid() {
        return Cocos2dxActivityExtension.shared().getFacebook().isSessionValid();
    }
    
    /**
     * The helper ignores aDialog in this overload and always shows an app-requests dialog.
     */
    public static void nativeDialog(String aDialog, int aDelegate) {
        Cocos2dxActivityExtension.shared().getFacebook().dialog(aDialog, aDelegate);
    }
    
    public static void nativeDialog(String aDialog, String aParams, int aDelegate) {
        Cocos2dxActivityExtension.shared().getFacebook().dialog(aDialog, aParams, aDelegate);
    }
    
    /**
     * aDelegate is passed along, but the helper reports no result for photo uploads.
     */
    public static void nativePostPhoto(String aPath, int aDelegate) {
        Cocos2dxActivityExtension.shared().getFacebook().postPhoto(aPath, aDelegate);
    }
    
    /**
     * Returns the helper's running request counter, which serves as the id of this request.
     */
    public static int nativeRequestWithGraphPath(String aGraphPath, int aDelegate) {
        return Cocos2dxActivityExtension.shared().getFacebook().requestWithGraphPath(aGraphPath, aDelegate);
    }

    public static int nativeRequestWithGraphPath(String aGraphPath, String aParams, 
            String aHttpMethod, int aDelegate) {
        return Cocos2dxActivityExtension.shared().getFacebook().requestWithGraphPath(aGraphPath, 
            aParams, aHttpMethod, aDelegate);
    }

    public static int nativeRequestWithMethodName(String aMethodName, String aParams, 
            String aHttpMethod, int aDelegate) {
        return Cocos2dxActivityExtension.shared().getFacebook().requestWithMethodName(aMethodName,
            aParams, aHttpMethod, aDelegate);
    }

}
