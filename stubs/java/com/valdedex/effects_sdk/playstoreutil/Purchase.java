// Stand-in for the Play in-app billing (v3) helper's Purchase: an owned product and its receipt JSON.
package com.valdedex.effects_sdk.playstoreutil;

public class Purchase {
    final String sku;
    private final String originalJson;

    Purchase(String sku, String originalJson) {
        this.sku = sku;
        this.originalJson = originalJson;
    }

    public String getOriginalJson() {
        return originalJson;
    }
}
