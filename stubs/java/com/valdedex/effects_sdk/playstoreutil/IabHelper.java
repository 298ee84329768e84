// Stand-in for the Play in-app billing (v3) helper IabHelper. The Play store is an outside service
// that is not rebuilt, so this one answers unpaid: setup succeeds, the store lists no products and
// no purchases, and a purchase flow ends as cancelled (response 1). Only a test's own call to
// recordTestProduct / recordTestPurchase adds a product or a purchase; a recorded purchase then
// completes a purchase flow for its SKU (response 0), is listed by the inventory queries and is
// removed by consumeAsync. The key given is kept as passed; no signature is made or checked here.
package com.valdedex.effects_sdk.playstoreutil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

    private static final Map<String, String> sProductPrices = new LinkedHashMap<String, String>();
    private static final Map<String, Purchase> sPurchases = new LinkedHashMap<String, Purchase>();

    final String mSignatureBase64;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeMultiFinishedListener {
        void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
    }

    public IabHelper(Context ctx, String base64PublicKey) {
        mSignatureBase64 = base64PublicKey;
    }

    /** For tests only: the store offers this product at this price. */
    public static synchronized void recordTestProduct(String sku, String price) {
        sProductPrices.put(sku, price);
    }

    /** For tests only: the user has bought this product. */
    public static synchronized void recordTestPurchase(String sku) {
        try {
            JSONObject json = new JSONObject();
            json.put("productId", sku);
            json.put("purchaseTime", System.currentTimeMillis());
            json.put("purchaseState", 0);
            json.put("purchaseToken", UUID.randomUUID().toString());
            sPurchases.put(sku, new Purchase(sku, json.toString()));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** For tests only: forgets the products and purchases recorded so far. */
    public static synchronized void clearTestStore() {
        sProductPrices.clear();
        sPurchases.clear();
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
    }

    /**
     * Lists every purchase, and the details of the asked SKUs the store offers.
     */
    public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException {
        return inventory(querySkuDetails, moreSkus);
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."),
                inventory(false, null));
    }

    private static Inventory inventory(boolean querySkuDetails, List<String> moreSkus) {
        Inventory inventory = new Inventory();
        synchronized (IabHelper.class) {
            inventory.purchases.putAll(sPurchases);
            if (querySkuDetails && moreSkus != null) {
                for (String sku : moreSkus) {
                    if (sProductPrices.containsKey(sku)) {
                        inventory.skuDetails.put(sku, new SkuDetails(sProductPrices.get(sku)));
                    }
                }
            }
        }
        return inventory;
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        Purchase purchase;
        synchronized (IabHelper.class) {
            purchase = sPurchases.get(sku);
        }
        if (purchase != null) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        } else {
            listener.onIabPurchaseFinished(
                    new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "Purchase not completed."), null);
        }
    }

    /**
     * No flow waits for an activity result here, so none is handled.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void consumeAsync(List<Purchase> purchases, OnConsumeMultiFinishedListener listener) {
        List<IabResult> results = new ArrayList<IabResult>();
        synchronized (IabHelper.class) {
            for (Purchase purchase : purchases) {
                sPurchases.remove(purchase.sku);
                results.add(new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.sku));
            }
        }
        listener.onConsumeMultiFinished(purchases, results);
    }

    public void dispose() {
    }
}
