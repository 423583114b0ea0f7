// Stand-in for the Google Play Store's billing service, for the start class and the tests: it knows
// the products it is given, answers every buy unpaid (the buy screen ends canceled), owns nothing
// until a test puts a paid purchase in it, and forgets an owned purchase once it is consumed.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

public class PlayStore extends IInAppBillingService.Stub {

    private final Map<String, String> mProducts = new LinkedHashMap<>();
    /** What the store owns: purchase JSON by purchase token. Empty unless a test puts a paid one here. */
    public final Map<String, String> mOwned = new LinkedHashMap<>();

    /** Registers the store as Android finds the Play Store's billing service. */
    public static PlayStore install(Application app) {
        PlayStore store = new PlayStore();
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.android.vending";
        info.serviceInfo.name = "com.android.vending.billing.InAppBillingService";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name), store);
        return store;
    }

    public synchronized void addProduct(String sku, String title, long priceMicros, String currency) throws JSONException {
        mProducts.put(sku, new JSONObject().put("productId", sku).put("type", "inapp").put("title", title)
                .put("price", String.format("%.2f %s", priceMicros / 1e6, currency))
                .put("price_amount_micros", priceMicros).put("price_currency_code", currency).toString());
    }

    /** Plays the buy screen that the activity started last: the user does not pay. */
    public void answerBuyFlow(Activity buyer) {
        ShadowActivity.IntentSenderRequest request = shadowOf(buyer).getLastIntentSenderRequest();
        shadowOf(buyer).callOnActivityResult(request.requestCode, Activity.RESULT_CANCELED,
                new Intent().putExtra("RESPONSE_CODE", 1));
    }

    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion == 3 && type.equals("inapp") ? 0 : 3;
    }

    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (mProducts.containsKey(sku)) details.add(mProducts.get(sku));
        }
        Bundle answer = new Bundle();
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
        Bundle answer = new Bundle();
        if (!mProducts.containsKey(sku)) {
            answer.putInt("RESPONSE_CODE", 4);
            return answer;
        }
        Intent screen = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(
                RuntimeEnvironment.getApplication(), 0, screen, PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    /** Lists what the store owns; it cannot sign with Google's key, so each signature is empty. */
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle answer = new Bundle();
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(mOwned.values()));
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(Collections.nCopies(mOwned.size(), "")));
        return answer;
    }

    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return mOwned.remove(purchaseToken) != null ? 0 : 8;
    }
}
