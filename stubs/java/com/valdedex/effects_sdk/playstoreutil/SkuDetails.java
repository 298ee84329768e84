// Stand-in for the Play in-app billing (v3) helper's SkuDetails: what the store tells about a product.
package com.valdedex.effects_sdk.playstoreutil;

public class SkuDetails {
    private final String price;

    SkuDetails(String price) {
        this.price = price;
    }

    public String getPrice() {
        return price;
    }
}
