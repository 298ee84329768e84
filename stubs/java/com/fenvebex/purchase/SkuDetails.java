// Stand-in for the in-app billing helper's SkuDetails (com.fenvebex.purchase; Play Billing v3 helper, not rebuilt):
// a product of the store as a test registered it (IabHelper.registerTestSku).
package com.fenvebex.purchase;

public class SkuDetails {

	private final String mSku;
	private final String mType;
	private final String mPrice;
	private final String mTitle;
	private final String mDescription;

	SkuDetails(String sku, String type, String price, String title, String description) {
		mSku = sku;
		mType = type;
		mPrice = price;
		mTitle = title;
		mDescription = description;
	}

	public String getSku() {
		return mSku;
	}

	public String getType() {
		return mType;
	}

	public String getPrice() {
		return mPrice;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getDescription() {
		return mDescription;
	}
}
