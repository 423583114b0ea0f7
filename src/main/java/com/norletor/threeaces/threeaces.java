/*
 * Game activity that loads the native "threeaces" library when the class loads, then creates the
 * purchase helper after base setup so static native entry points find it.
 */
package com.norletor.threeaces;

import android.os.Bundle;

import com.norletor.norletor.lib.Cocos2dxActivityExtension;
import com.norletor.norletor.purchases.PurchasesHalper;

public class threeaces extends Cocos2dxActivityExtension {

    static {

        System.loadLibrary("threeaces");
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);

        mPurchaseHelper = new PurchasesHalper(this);
        
        
    }
}
