// Stand-in for the in-app billing helper's Purchase (com.fenvebex.purchase; Play Billing v3 helper, not rebuilt): an
// owned product with the developer payload its purchase flow carried. toString() gives the purchase data as JSON
// (packageName, productId, itemType, purchaseTime, purchaseState, developerPayload); it carries no signature.
package com.fenvebex.purchase;

import org.json.JSONObject;

public class Purchase {

	private final String mSku;
	private final String mDeveloperPayload;
	private final String mJson;

	Purchase(String packageName, String sku, String itemType, String developerPayload) {
		mSku = sku;
		mDeveloperPayload = developerPayload;
		JSONObject json = new JSONObject();
		try {
			json.put("packageName", packageName);
			json.put("productId", sku);
			json.put("itemType", itemType);
			json.put("purchaseTime", System.currentTimeMillis());
			json.put("purchaseState", 0);
			json.put("developerPayload", developerPayload);
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
		mJson = json.toString();
	}

	public String getSku() {
		return mSku;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}

	@Override
	public String toString() {
		return mJson;
	}
}
