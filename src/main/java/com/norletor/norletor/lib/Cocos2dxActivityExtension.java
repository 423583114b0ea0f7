/*
 * Game activity base that stores itself in a static field during onCreate, so static helpers can
 * reach it through shared(). It owns the Facebook and purchase helpers. Activity results go to the
 * billing helper first and reach Facebook only when billing does not claim them.
 */
package com.norletor.norletor.lib;

import android.content.Intent;
import android.os.Bundle;

import com.norletor.norletor.facebook.FacebookHelper;
import com.norletor.norletor.purchases.PurchasesHalper;

import org.cocos2dx.lib.Cocos2dxActivity;

public class Cocos2dxActivityExtension extends Cocos2dxActivity {

    private static Cocos2dxActivityExtension sShared = null;

    private FacebookHelper mFacebook = null;

    /**
     * Nothing here assigns this field. onActivityResult and onDestroy dereference it, so a
     * subclass has to set it before either runs.
     */
    protected PurchasesHalper mPurchaseHelper = null;

    public static Cocos2dxActivityExtension shared() {
        return sShared;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sShared = this;
        mFacebook = new FacebookHelper(this);
    }

    public FacebookHelper getFacebook() {
        return mFacebook;
    }

    public PurchasesHalper getPurchasesHalper() {
        return mPurchaseHelper;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mPurchaseHelper.mHelper != null && mPurchaseHelper.mHelper.handleActivityResult(requestCode, resultCode, data)) {
            return;
        }
        mFacebook.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        mPurchaseHelper.onDestroy();
        super.onDestroy();
    }
}
