/*
 * Connects a native game engine to an in-app billing helper. The constructor starts billing setup
 * asynchronously and sets mIsEndSetup only when setup succeeds. Static native* methods get the
 * shared instance from the activity and forward each call. getPriceByKey queries inventory, and
 * the inventory listener stores mInventory and sends a JSON price list to native code on the GL
 * thread. purchaseItem starts a purchase flow, and its listener records the purchase and reports
 * its JSON to native code, while provideItem and restorePurchases read mInventory, so a price
 * query must finish first.
 */
package com.norletor.norletor.purchases;

import android.app.Activity;
import android.util.Log;

import com.norletor.norletor.lib.Cocos2dxActivityExtension;
import com.norletor.norletor.lib.Constants;

import java.util.ArrayList;
import java.util.Currency;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class PurchasesHalper  {
	
	 /**
	  * onDestroy sets this to null, and the listeners then return early so late callbacks are
	  * dropped.
	  */
	 public IabHelper mHelper = null;
	 
	 Activity mActivity = null;
	 
	 /**
	  * Only the inventory query callback assigns this, yet provideItem, restorePurchases and the
	  * purchase listener dereference it.
	  */
	 public Inventory mInventory = null;

	 /**
	  * Set only by a successful setup callback; purchase, consume and price calls return early
	  * until then.
	  */
	 public Boolean mIsEndSetup = false;

	 /**
	  * Stays true from purchaseItem until the purchase listener runs, blocking a second purchase
	  * in the meantime.
	  */
	 public Boolean mIsStartPurchase = false;
	 
	 String TAG = "THREE ACES";
	 
	 public PurchasesHalper(Activity aActivity) {
			
	        try {
				mActivity = aActivity;
				
		        String public_key = new String("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEArWHCCZklVZkdHKxFZxN9uzULTt/1"
		        		+ "FtXmgxJFoqngaB0JUybzBx4Z9udOMBWs8pAXYL6g/FM9wneSBUG3ws1JiJItQbIbSvaBS6kKbhx6m4XH"
		        		+ "Y+1edyHMfZxLM338Dkng7I0At1haFVjT2jEOpY8BADQ2w8gtPEbd5qAKpm0WSSI/p7BigDGVKHZFxQZ1"
		        		+ "bBOqqzptL95KZsseoOaHywIVHhT4Jznl+Ovqp+F8rv1pKLb3kgOmefuiDKwgOwrAfN4zFmGLceJBC/vt"
		        		+ "wwBVlqeKlcXs9NaBX3bHYhoRNQxds+foaSAo99ehMjq0x966zJH3VNPQGwEwcTa+6G63tWjNswIDAQAB");
			    
				
				String base64EncodedPublicKey = public_key;

				Log.d(TAG, "Creating IAB helper.");
				mHelper = new IabHelper(mActivity, base64EncodedPublicKey);
				
				mHelper.enableDebugLogging(true);

				Log.d(TAG, "Starting setup.");
				// Setup finishes later, so the constructor returns while mIsEndSetup is still
				// false.
				mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
					
					public void onIabSetupFinished(IabResult result) {
						
						Log.d(TAG, "Setup finished.");
						
						// On failure the flag stays false, so every later guarded call does
						// nothing.
						if (!result.isSuccess()) {
					
							Log.e(TAG, result.mMessage);
							
						} else if( mHelper != null ) {
							
							mIsEndSetup = true;
						}
					}
				});
			
			} catch (Exception e) {

				e.printStackTrace();
			}
	    }
	 
	 
	 IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		 
		 public void onConsumeFinished(Purchase purchase, IabResult result) {
				
				Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

				// if we were disposed of in the meantime, quit.
				if (mHelper == null ) return;

				if (result.isSuccess()) {
					Log.d(TAG, "Consumption successful. Provisioning.");
				}

				Log.d(TAG, "End consumption flow.");
			}
		};
	
	 
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
				
		public void onIabPurchaseFinished(IabResult result, final Purchase purchase) {
			
			try {
				
				Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
		
				// Cleared before any result check, so a failed or cancelled purchase does not
				// block later purchases.
				mIsStartPurchase = false;
		
				// A null helper means onDestroy already ran.
				if( mHelper == null || result.isFailure() ) return;
		
				if (!verifyDeveloperPayload(purchase)) {
					
					return;
				}
		
				Log.d(TAG, "Purchase successful.");
				
				// Adding the purchase lets provideItem find it by SKU when consuming.
				mInventory.addPurchase(purchase);
				
				// Native callbacks run on the engine's GL thread, so the JSON is posted there
				// instead of being passed from the billing callback.
				Cocos2dxActivityExtension.shared().runOnGLThread(new Runnable() {
		
		              public void run() {
						nativeDidComplatePurchase(purchase.getOriginalJson());
		              }
				  });
				
			} catch (Exception e) {
	
				e.printStackTrace();
			}
		}
	};
	
	
	
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			
			Log.d(TAG, "Query inventory finished.");
			
			if (mHelper == null || result.isFailure()) return;
			
			// Replaces any earlier inventory, and later purchase lookups use this one.
			mInventory = inventory;
			
			// any failure while building the list aborts the whole price load
			try {
				
				// Walks every SKU in the inventory's detail map.
				Set<String> arr = mInventory.mSkuMap.keySet();
				
				final JSONArray res_json = new JSONArray();
				
				Iterator<String> iterator = arr.iterator();
				
				while( iterator.hasNext() ) {
					
					String data = iterator.next();
					
					SkuDetails info = mInventory.getSkuDetails(data);
					
					// A SKU without details is left out of the list.
					if ( info != null ) {
				
						JSONObject json_obj = new JSONObject();
						
				
						// Each field is read in its own try, so one failure keeps its default ("",
						// "USD" or 0) and the item is still sent.
						String price = "";
						
						try {
							
							price = info.getPrice();
						
						} catch (Exception e) {
							
							e.printStackTrace();
						}
						
						String currency = "USD";
						
						try {
							
							currency = info.getPriceCurrency();
						
						} catch (Exception e) {
							
							e.printStackTrace();
						}
						
						double priceClean = 0;
						
						try {
							
							// If this throws, "price" stays 0 while "localizedPrice" still holds
							// the display string.
							priceClean = info.getPriceReal();
							
							Log.d("parse_price", "parse_price: " + priceClean);
						
						} catch (Exception e) {
							
							e.printStackTrace();
						}
						
					
						// Each entry has the keys key, localizedTitle, price, localizedPrice and
						// currencyCode.
						json_obj.put("key",info.getSku());
					
						json_obj.put("localizedTitle",info.getTitle());
						
						
						
						json_obj.put("price",priceClean);
						
						json_obj.put("localizedPrice",price);
						
						
						json_obj.put("currencyCode", currency);
						
						res_json.put(json_obj);
					}
				}
			
				// Posted only when the whole loop completes; an exception from getTitle or put
				// skips this callback entirely.
				Cocos2dxActivityExtension.shared().runOnGLThread(new Runnable() {
					
				      public void run() {
				      	PurchasesHalper.this.nativePriceDidComplateLoad(res_json.toString());
				      }
				});
				
			} catch (Exception e) {

				e.printStackTrace();
			}
		}
	};
	
	private Locale findLocale(String currencyCode) {
		
		
		Locale locale = null;
		
	    for (Locale each : Locale.getAvailableLocales()) {
	    	
	    	 try {
	    		 
	    		 locale = each;
	    		 
		        Currency currencyLocale = Currency.getInstance(locale);
		        
		        String localeCurrencyCode = currencyLocale.getCurrencyCode();
		        
		        if ( currencyCode.equals(localeCurrencyCode) ) {
		        	
		        	return locale;
		        }
		        
			} catch (Exception e) {
	    	
		    }
	   }
       
	   return null;
       
    }
	
	
	public void restorePurchases() {
	        
        // Needs mInventory from a completed inventory query.
        List<Purchase> all_list = mInventory.getAllPurchases();
        
        // Each purchase is posted to native code separately; the first that fails verification
        // stops the loop and skips the rest.
        for (int i = 0; i< all_list.size(); i++) {
        	
			Purchase purchase = all_list.get(i);

			if (!verifyDeveloperPayload(purchase)) {
				
				break;
			}

			Log.d(TAG, "Purchase successful.");
			
			Cocos2dxActivityExtension.shared().runOnGLThread(new Runnable() {
				
			      public void run() {
			    	  
					 nativeDidComplatePurchase(purchase.getOriginalJson());
			      }
			});
		}
    }
	
	boolean verifyDeveloperPayload(Purchase purchase) {
		
		purchase.getDeveloperPayload();
		
		return true;
	}
	
	
	public void onDestroy() {
	
		Log.d(TAG, "Destroying helper.");
		
		if( mHelper != null ) {
			
			mHelper.dispose();
			mHelper = null;
		}
	}
	
	
	/**
	 * Implemented in the native library; each takes a JSON string.
	 */
	native void nativePriceDidComplateLoad(String aJsonData);
	native void nativeDidComplatePurchase(String aJsonData);
	native void nativePriceDidFailLoad(String aJsonData);
	
	
	/**
	 * Native code calls these static entry points; they rely on the activity having already
	 * created the instance.
	 */
	public static void nativeRestorePurchases() {
		
		 PurchasesHalper sPurchasesHalper = Cocos2dxActivityExtension.shared().getPurchasesHalper();
		 sPurchasesHalper.restorePurchases();
	}
	
	
	public static void nativeGetPriceByKey(String aData) {
		
		PurchasesHalper sPurchasesHalper = Cocos2dxActivityExtension.shared().getPurchasesHalper();
		sPurchasesHalper.getPriceByKey(aData);
	}
	
	public static void nativeProvideItem(String aSku) {
		
		PurchasesHalper sPurchasesHalper = Cocos2dxActivityExtension.shared().getPurchasesHalper();
		sPurchasesHalper.provideItem(aSku);
	}
	
	public void provideItem(String aSku) {
		
		
		if( !mIsEndSetup ) return;
		
		try {
			
			// An unowned SKU can make this lookup or the consume fail, and the catch below absorbs
			// that.
			Purchase purchase = mInventory.getPurchase(aSku);
	      
			mHelper.consume(purchase);
	      
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	public static void nativePurchaseItem(String aSku) {
		
		PurchasesHalper sPurchasesHalper = Cocos2dxActivityExtension.shared().getPurchasesHalper();
		sPurchasesHalper.purchaseItem(aSku);
	}
	
	public void purchaseItem(String aSku) {
		
		// Ignored until setup succeeds, and also while another purchase is in progress.
		if( !mIsEndSetup || mIsStartPurchase ) return;
		
		mIsStartPurchase = true;
		
		String payload = "";
		
		// The flow ends in an activity result tagged with CODE_PURCHASES_ACTIVITY, and
		// mPurchaseFinishedListener receives the outcome.
		mHelper.launchPurchaseFlow(mActivity, aSku, Constants.CODE_PURCHASES_ACTIVITY,
				 mPurchaseFinishedListener, payload);
	}
	
	

	
	public void getPriceByKey(String aJsonData) {
		
		
		try {
			
			if( !mIsEndSetup ) return;
			
			// Expects a JSON array of SKU strings; for example ["a","b"] gives a two-item list.
			JSONArray arr = new JSONArray(aJsonData);
			
			final List<String> list = new ArrayList<String>();
			
			for( int i = 0; i<arr.length(); i++) {
				
				String data = arr.getString(i);
				
				list.add(data);
			}
			
			// The query starts on the UI thread; true asks for item details so prices can be read.
			mActivity.runOnUiThread(new Runnable() {
			  
		        public void run() {
		        	
		        	try {
		        		
						mHelper.queryInventoryAsync(true, list, mGotInventoryListener);
						
					} catch (Exception e) {
						
						e.printStackTrace();
					}
		        }
		    });
			
			
		} catch (Exception e) {
			
			e.printStackTrace();
		}
	}

}
