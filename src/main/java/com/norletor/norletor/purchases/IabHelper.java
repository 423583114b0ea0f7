/*
 * Wraps the in-app billing service behind callbacks. startSetup binds the service, and mService is
 * set once the connection arrives. The query, buy and consume calls dereference mService, so setup
 * must have connected first. queryInventoryAsync runs queryPurchases, and querySkuDetails if
 * asked, on a worker thread and posts the outcome through a Handler. launchPurchaseFlow stores the
 * request code and listener, which handleActivityResult later uses up. Each Bundle the service
 * returns passes through check, and each purchase is signature-checked before it becomes a
 * Purchase.
 */
package com.norletor.norletor.purchases;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to Google Play's billing service (API version 3) for PurchasesHalper: binds it, reads the
 * owned purchases and the products' details, runs the buy flow and consumes. A purchase whose
 * signature does not verify against the app's public key is refused.
 */
public class IabHelper {

	/**
	 * Codes 0, 1 and 3 are values the billing service returns. The negative codes are this
	 * helper's own failures and do not overlap the service codes above.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;

	static final int API_VERSION = 3;
	static final String ITEM_TYPE_INAPP = "inapp";
	static final String RESPONSE_CODE = "RESPONSE_CODE";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	Context mContext;
	String mSignatureBase64;
	boolean mDebugLog = false;
	IInAppBillingService mService;
	ServiceConnection mServiceConn;
	/**
	 * mRequestCode and mPurchaseListener describe the single buy flow in progress, and a new
	 * launch overwrites them.
	 */
	int mRequestCode;
	OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context ctx, String base64PublicKey) {
		// Keeping the application context means the helper does not hold on to the passed
		// activity, and bind and unbind use the same context.
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	void logDebug(String msg) {
		if (mDebugLog) Log.d("IabHelper", msg);
	}

	/**
	 * Binds the billing service. The listener learns whether in-app billing is supported, or that no
	 * billing service exists; then the helper does nothing else.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		// If no service answers the bind intent, setup fails at once with code 3 and nothing is
		// bound. mServiceConn then stays null, so dispose skips unbinding.
		if (mContext.getPackageManager().queryIntentServices(intent, 0).isEmpty()) {
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service unavailable on device."));
			return;
		}
		mServiceConn = new ServiceConnection() {
			public void onServiceDisconnected(ComponentName name) {
				// If the service reconnects, onServiceConnected runs again and with it the setup
				// listener.
				mService = null;
			}

			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				int response;
				try {
					response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
				} catch (RemoteException e) {
					// A remote failure becomes -1001, so the listener is still called, with a
					// failure.
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				// Only code 0 counts as success. For example, an answer of 3 yields a failed
				// IabResult with "Billing v3 not supported."
				listener.onIabSetupFinished(new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
						? "Setup successful." : "Billing v3 not supported."));
			}
		};
		mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Reads the owned purchases and, if asked, the details of the given SKUs in the background; the
	 * listener gets the inventory on the calling thread.
	 */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
			final QueryInventoryFinishedListener listener) {
		// The Handler is created on the calling thread, which must have a Looper. The listener
		// runs there, not on the worker thread.
		final Handler handler = new Handler();
		new Thread(new Runnable() {
			public void run() {
				IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
				Inventory inv = new Inventory();
				try {
					queryPurchases(inv);
					if (querySkuDetails) querySkuDetails(inv, moreSkus);
				} catch (Exception e) {
					// Any failure, including a non-zero code thrown by check, discards the partial
					// inventory and reports -1001 with a null inventory.
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Error refreshing inventory: " + e);
					inv = null;
				}
				final IabResult finalResult = result;
				final Inventory finalInv = inv;
				handler.post(new Runnable() {
					public void run() {
						listener.onQueryInventoryFinished(finalResult, finalInv);
					}
				});
			}
		}).start();
	}

	void queryPurchases(Inventory inv) throws Exception {
		String continueToken = null;
		// Pages through the owned purchases. The first call sends a null token, and each reply may
		// carry INAPP_CONTINUATION_TOKEN, which is sent back to fetch the next page. The loop ends
		// when that token is missing or empty.
		do {
			Bundle owned = check(mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP,
					continueToken));
			ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			// The two lists run in parallel: signature i belongs to purchase data i.
			for (int i = 0; i < data.size(); i++) {
				// Entries that fail verification are only logged and skipped, so the inventory
				// holds only verified purchases.
				if (verifyPurchase(data.get(i), signatures.get(i))) {
					inv.addPurchase(new Purchase(data.get(i)));
				} else {
					logDebug("Purchase signature verification FAILED: " + data.get(i));
				}
			}
			continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
		} while (!TextUtils.isEmpty(continueToken));
	}

	void querySkuDetails(Inventory inv, List<String> skus) throws Exception {
		Bundle query = new Bundle();
		// The list is copied because putStringArrayList takes an ArrayList. A null skus throws
		// here and fails the whole inventory query.
		query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
		Bundle details = check(mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query));
		for (String json : details.getStringArrayList("DETAILS_LIST")) {
			SkuDetails d = new SkuDetails(json);
			// Entries are keyed by the productId inside each returned JSON, not by the requested
			// name.
			inv.mSkuMap.put(d.getSku(), d);
		}
	}

	static Bundle check(Bundle response) {
		// Bundle.getInt yields 0 when RESPONSE_CODE is absent, so a reply without it passes as
		// success.
		int code = response.getInt(RESPONSE_CODE);
		if (code != BILLING_RESPONSE_RESULT_OK) throw new IllegalStateException("Billing response " + code);
		return response;
	}

	/**
	 * Starts the store's buy screen for sku; the flow ends in handleActivityResult.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		try {
			Bundle buy = check(mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP,
					extraData));
			PendingIntent pendingIntent = buy.getParcelable("BUY_INTENT");
			// These are stored before the screen starts so that handleActivityResult can match its
			// result. If anything throws, the catch clears the listener again, and the caller
			// learns of the failure through the listener.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (Exception e) {
			mPurchaseListener = null;
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Unable to buy item: " + e), null);
		}
	}

	/**
	 * Finishes the buy flow with the activity result of the store's buy screen. Returns false for
	 * results of other requests.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Results with another request code, or arriving when no flow is pending, return false, so
		// the activity passes them on to Facebook.
		if (requestCode != mRequestCode || mPurchaseListener == null) return false;
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// The listener is cleared before it is called, so a flow ends once and a repeated result
		// is ignored.
		mPurchaseListener = null;
		// A missing Intent counts as -1001. A missing RESPONSE_CODE extra counts as 0, success.
		int response = data == null ? IABHELPER_REMOTE_EXCEPTION : data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
		if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK) {
			// A canceled screen is reported as code 1 whatever the extra said. Other failures keep
			// the response code, so RESULT_OK with RESPONSE_CODE 7 reports 7.
			listener.onIabPurchaseFinished(new IabResult(resultCode == Activity.RESULT_CANCELED
					? BILLING_RESPONSE_RESULT_USER_CANCELED : response, "Purchase not completed."), null);
			return true;
		}
		String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
		try {
			// A signature that fails and JSON that Purchase cannot parse both end in the catch and
			// are refused with -1003. A null extra also fails verification.
			if (!verifyPurchase(purchaseData, signature)) throw new SecurityException("Signature verification failed.");
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"),
					new Purchase(purchaseData));
		} catch (Exception e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, "Purchase refused: " + e), null);
		}
		return true;
	}

	/**
	 * Checks the store's SHA1withRSA signature of the purchase JSON against the app's public key.
	 */
	boolean verifyPurchase(String signedData, String signature) {
		try {
			// The key is decoded on every call. Any decoding, key or signature error makes the
			// method return false instead of throwing.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			sig.update(signedData.getBytes());
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			return false;
		}
	}

	public void consume(Purchase itemInfo) throws RemoteException {
		// Consuming goes by the purchase token. A non-zero reply throws, and the success line is
		// not logged.
		int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), itemInfo.mToken);
		if (response != BILLING_RESPONSE_RESULT_OK) throw new IllegalStateException("Error consuming " + itemInfo.mSku + ": " + response);
		logDebug("Successfully consumed sku: " + itemInfo.mSku);
	}

	public void dispose() {
		// Unbinds only if setup got as far as binding. Clearing the listener makes a later
		// handleActivityResult return false.
		if (mServiceConn != null) mContext.unbindService(mServiceConn);
		mServiceConn = null;
		mService = null;
		mPurchaseListener = null;
	}
}
