package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/** Test side only: puts a purchase into the billing stand-in's store, as if the user had paid. */
public final class StorePurchases {
    private StorePurchases() {}

    public static void add(String sku, long purchaseTime) throws JSONException {
        JSONObject json = new JSONObject().put("productId", sku).put("purchaseTime", purchaseTime)
                .put("purchaseToken", "token-" + sku + "-" + purchaseTime);
        synchronized (BillingClient.purchases) {
            BillingClient.purchases.add(new Purchase(json.toString(), ""));
        }
    }

    public static void clear() {
        synchronized (BillingClient.purchases) {
            BillingClient.purchases.clear();
        }
    }
}
