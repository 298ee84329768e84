// Stand-in for the in-app billing helper's Inventory (com.fenvebex.purchase; Play Billing v3 helper, not rebuilt):
// the products asked for and the purchases owned, as IabHelper.queryInventory found them.
package com.fenvebex.purchase;

import java.util.HashMap;
import java.util.Map;

public class Inventory {

	private final Map<String, SkuDetails> mSkus = new HashMap<String, SkuDetails>();
	private final Map<String, Purchase> mPurchases = new HashMap<String, Purchase>();

	Inventory(Map<String, SkuDetails> skus, Map<String, Purchase> purchases) {
		mSkus.putAll(skus);
		mPurchases.putAll(purchases);
	}

	public SkuDetails getSkuDetails(String sku) {
		return mSkus.get(sku);
	}

	public Purchase getPurchase(String sku) {
		return mPurchases.get(sku);
	}
}
