// Stands in for com.android.billingclient.api.BillingClient: a store where nothing has been bought; the purchase flow ends cancelled.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BillingClient {
    /** Purchases the store knows: empty, so the user has paid for nothing. Only tests add to it. */
    static final List<Purchase> purchases = new ArrayList<>();
    private static final Set<String> consumedTokens = new HashSet<>();

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private volatile boolean ready;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    /**
     * The context is ignored here, while the library uses it to bind to the Play Store billing
     * service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /**
     * Setup always succeeds on the next main-looper turn, and onBillingServiceDisconnected is
     * never called. The library's connection can fail or drop.
     */
    public void startConnection(final BillingClientStateListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                ready = true;
                listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
            }
        });
    }

    private int connectionCode() {
        return ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED;
    }

    /**
     * skuType is ignored, so every unconsumed purchase is returned whatever its type. The library
     * lists only purchases of the type asked for.
     */
    public void queryPurchasesAsync(String skuType, final PurchasesResponseListener listener) {
        final int code = connectionCode();
        final List<Purchase> owned = new ArrayList<>();
        if (code == BillingResponseCode.OK) {
            synchronized (purchases) {
                for (Purchase p : purchases) {
                    if (!consumedTokens.contains(p.getPurchaseToken())) owned.add(p);
                }
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryPurchasesResponse(new BillingResult(code), owned);
            }
        });
    }

    /** Lists every product asked for; the stand-in knows no more of a product than its id. */
    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final int code = connectionCode();
        final List<SkuDetails> details = new ArrayList<>();
        try {
            if (code == BillingResponseCode.OK) {
                for (String sku : params.skus) {
                    JSONObject json = new JSONObject();
                    json.put("productId", sku);
                    json.put("type", params.type);
                    json.put("title", sku);
                    details.add(new SkuDetails(json.toString()));
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onSkuDetailsResponse(new BillingResult(code), details);
            }
        });
    }

    public void queryPurchaseHistoryAsync(String skuType, final PurchaseHistoryResponseListener listener) {
        final int code = connectionCode();
        final List<PurchaseHistoryRecord> history = new ArrayList<>();
        try {
            if (code == BillingResponseCode.OK) {
                synchronized (purchases) {
                    for (Purchase p : purchases) history.add(new PurchaseHistoryRecord(p.json, p.signature));
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseHistoryResponse(new BillingResult(code), history);
            }
        });
    }

    /** The flow starts, and the user leaves it without buying. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED);
        post(new Runnable() {
            @Override
            public void run() {
                purchasesUpdatedListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
            }
        });
        return new BillingResult(BillingResponseCode.OK);
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener listener) {
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        if (!ready) {
            code = BillingResponseCode.SERVICE_DISCONNECTED;
        } else {
            synchronized (purchases) {
                for (Purchase p : purchases) {
                    if (p.getPurchaseToken().equals(params.purchaseToken) && consumedTokens.add(params.purchaseToken)) {
                        code = BillingResponseCode.OK;
                    }
                }
            }
        }
        final int result = code;
        post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeResponse(new BillingResult(result), params.purchaseToken);
            }
        });
    }

    public static final class BillingResponseCode {
        public static final int SERVICE_TIMEOUT = -3;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {
        }
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Builds without checks. The library's build throws when no listener is set or pending
         * purchases were not enabled.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
