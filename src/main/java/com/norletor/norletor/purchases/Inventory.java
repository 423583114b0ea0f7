/*
 * Maps each SKU to its product details and each SKU to its owned purchase, and IabHelper fills
 * both during a query. addPurchase keys by the purchase's own SKU, so a second purchase of the
 * same SKU replaces the first. getAllPurchases returns a fresh list.
 */
package com.norletor.norletor.purchases;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The product details and the owned purchases that the store reported, by SKU.
 */
public class Inventory {

	public Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();

	Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	public SkuDetails getSkuDetails(String sku) {
		return mSkuMap.get(sku);
	}

	public Purchase getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}

	public List<Purchase> getAllPurchases() {
		return new ArrayList<Purchase>(mPurchaseMap.values());
	}

	public void addPurchase(Purchase p) {
		mPurchaseMap.put(p.mSku, p);
	}
}
