// Stands in for com.android.billingclient.api.PurchaseHistoryRecord: a past purchase read from its Play JSON.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class PurchaseHistoryRecord {
    private final JSONObject parsed;

    /**
     * The signature is dropped; the library's record keeps it for getSignature.
     */
    public PurchaseHistoryRecord(String jsonPurchaseInfo, String signature) throws JSONException {
        this.parsed = new JSONObject(jsonPurchaseInfo);
    }

    public List<String> getSkus() {
        return Purchase.skus(parsed);
    }

    public String getPurchaseToken() {
        return Purchase.token(parsed);
    }

    public long getPurchaseTime() {
        return parsed.optLong("purchaseTime");
    }
}
