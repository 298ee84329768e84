// Stand-in for the in-app billing helper IabHelper (com.fenvebex.purchase; the Play Billing v3 helper over Google
// Play's billing service, which is not rebuilt). It answers unpaid: setup succeeds; an inventory holds the purchases
// owned (none, unless a test's purchase went through) and the details of the products asked for that a test
// registered; a purchase flow ends as cancelled by the user (response 1). Only a test may make a flow succeed
// (recordTestPurchase): its result then comes back through handleActivityResult as OK with the Purchase, which
// later inventories list. No key is made or checked; the store's side is kept for the whole process, as one Play
// account would be.
package com.fenvebex.purchase;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class IabHelper {

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	static final int BILLING_RESPONSE_RESULT_OK = 0;
	static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	private static final String ITEM_TYPE_INAPP = "inapp";
	private static final String ITEM_TYPE_SUBS = "subs";
	private static final String TAG = "IabHelper";

	private static final Map<String, SkuDetails> sStoreSkus = new HashMap<String, SkuDetails>();
	private static final Set<String> sBuyingSkus = new HashSet<String>();
	private static final Map<String, Purchase> sOwned = new HashMap<String, Purchase>();

	private final Context mContext;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mDebugLog = false;
	private boolean mDisposed = false;
	private int mPurchaseRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;
	private Purchase mPurchase;

	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
	}

	/** For tests only: a product of the store, whose details queryInventory gives when asked for it. */
	public static synchronized void registerTestSku(String sku, String type, String price, String title, String description) {
		sStoreSkus.put(sku, new SkuDetails(sku, type, price, title, description));
	}

	/** For tests only: the user completes the next purchase flow for this product, which he then owns. */
	public static synchronized void recordTestPurchase(String sku) {
		sBuyingSkus.add(sku);
	}

	/** For tests only: forgets the registered products, the purchases to come and those owned. */
	public static synchronized void clearTestStore() {
		sStoreSkus.clear();
		sBuyingSkus.clear();
		sOwned.clear();
	}

	private static synchronized boolean takeBuying(String sku) {
		return sBuyingSkus.remove(sku);
	}

	private static synchronized void addOwned(Purchase purchase) {
		sOwned.put(purchase.getSku(), purchase);
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	private void logDebug(String message) {
		if (mDebugLog) Log.d(TAG, message);
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!mDisposed && listener != null) listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}
		});
	}

	public void dispose() {
		logDebug("Disposing.");
		mDisposed = true;
		mPurchaseListener = null;
		mPurchase = null;
	}

	public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) {
		Map<String, SkuDetails> skus = new HashMap<String, SkuDetails>();
		synchronized (IabHelper.class) {
			if (querySkuDetails && moreSkus != null) {
				for (String sku : moreSkus) {
					if (sStoreSkus.containsKey(sku)) skus.put(sku, sStoreSkus.get(sku));
				}
			}
			logDebug("Inventory: " + sOwned.size() + " owned, " + skus.size() + " products.");
			return new Inventory(skus, sOwned);
		}
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Inventory inventory = queryInventory(true, null);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (!mDisposed && listener != null) listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
					}
				});
			}
		}).start();
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		launchPurchaseFlow(act, sku, ITEM_TYPE_INAPP, requestCode, listener, extraData);
	}

	public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		launchPurchaseFlow(act, sku, ITEM_TYPE_SUBS, requestCode, listener, extraData);
	}

	/** No store screen is rebuilt: its result (bought only as a test recorded it, else cancelled) comes back at once. */
	private void launchPurchaseFlow(Activity act, String sku, String itemType, final int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		logDebug("Purchase flow for " + sku + " (" + itemType + ").");
		mPurchaseRequestCode = requestCode;
		mPurchaseListener = listener;
		mPurchase = takeBuying(sku) ? new Purchase(mContext.getPackageName(), sku, itemType, extraData) : null;
		final int resultCode = mPurchase != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				handleActivityResult(requestCode, resultCode, null);
			}
		});
	}

	/** Ends the purchase flow waiting for this request code; returns false for any other result. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (mPurchaseListener == null || requestCode != mPurchaseRequestCode) return false;
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		Purchase purchase = mPurchase;
		mPurchaseListener = null;
		mPurchase = null;
		if (resultCode == Activity.RESULT_OK && purchase != null) {
			addOwned(purchase);
			logDebug("Purchase successful: " + purchase);
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
		}
		else {
			logDebug("Purchase cancelled.");
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled."), null);
		}
		return true;
	}
}
