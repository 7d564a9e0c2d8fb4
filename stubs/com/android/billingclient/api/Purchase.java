// Stands in for com.android.billingclient.api.Purchase: a purchase read from its Play JSON.
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Purchase {
    final String json;
    final String signature;
    private final JSONObject parsed;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        this.json = jsonPurchaseInfo;
        this.signature = signature;
        this.parsed = new JSONObject(jsonPurchaseInfo);
    }

    static List<String> skus(JSONObject parsed) {
        List<String> skus = new ArrayList<>();
        JSONArray ids = parsed.optJSONArray("productIds");
        if (ids != null) {
            for (int i = 0; i < ids.length(); i++) skus.add(ids.optString(i));
        } else if (parsed.has("productId")) {
            skus.add(parsed.optString("productId"));
        }
        return skus;
    }

    static String token(JSONObject parsed) {
        return parsed.optString("token", parsed.optString("purchaseToken"));
    }

    public List<String> getSkus() {
        return skus(parsed);
    }

    public String getPurchaseToken() {
        return token(parsed);
    }

    public long getPurchaseTime() {
        return parsed.optLong("purchaseTime");
    }
}
