package com.norletor.norletor.purchases;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product as the store describes it.
 */
public class SkuDetails {

	JSONObject mJson;

	public SkuDetails(String jsonSkuDetails) throws JSONException {
		mJson = new JSONObject(jsonSkuDetails);
	}

	public String getSku() {
		return mJson.optString("productId");
	}

	public String getTitle() {
		return mJson.optString("title");
	}

	public String getPrice() {
		return mJson.optString("price");
	}

	public String getPriceCurrency() throws JSONException {
		return mJson.getString("price_currency_code");
	}

	/**
	 * The price as a number, from price_amount_micros (a millionth of the currency unit each).
	 */
	public double getPriceReal() throws JSONException {
		return mJson.getLong("price_amount_micros") / 1000000.0;
	}
}
