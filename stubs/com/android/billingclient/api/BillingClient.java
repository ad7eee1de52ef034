// Stand-in for Google Play billing, which is not rebuilt here: a plain store held in memory.
// Listeners are called at once, on the caller's thread. The store answers unpaid unless a test's
// own call to setPays(true) sets it to pay.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {

    public interface SkuType {
        String INAPP = "inapp";
    }

    public interface FeatureType {
        String IN_APP_ITEMS_ON_VR = "inAppItemsOnVr";
    }

    public interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int BILLING_UNAVAILABLE = 3;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    /** Owned purchases not yet consumed, by sku. They belong to the store, not to one client. */
    private static final Map<String, Purchase> OWNED = new LinkedHashMap<String, Purchase>();
    private static boolean sPays = false;
    private static long sPurchaseCount = 0;

    private final Context mContext;
    private final PurchasesUpdatedListener mListener;
    private volatile boolean mReady = false;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        mContext = context;
        mListener = listener;
    }

    /** For tests only: whether the store pays for what is bought. */
    public static synchronized void setPays(boolean pays) {
        sPays = pays;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context mContext;
        private PurchasesUpdatedListener mListener;

        private Builder(Context context) {
            mContext = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            mListener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(mContext, mListener);
        }
    }

    private static BillingResult result(int responseCode) {
        return new BillingResult(responseCode, "");
    }

    public boolean isReady() {
        return mReady;
    }

    /**
     * Becomes ready at once and calls the listener on the caller's thread, whereas the real client
     * connects asynchronously and reports setup later on the main thread.
     */
    public void startConnection(BillingClientStateListener listener) {
        mReady = true;
        listener.onBillingSetupFinished(result(BillingResponseCode.OK));
    }

    public void endConnection() {
        mReady = false;
    }

    /**
     * Always answers OK whatever the feature, whereas the real client answers per feature.
     */
    public BillingResult isFeatureSupported(String feature) {
        return result(BillingResponseCode.OK);
    }

    /**
     * Gives details for every sku asked for, whereas the real client returns only products that
     * are set up for the app.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        if (!mReady) {
            listener.onSkuDetailsResponse(result(BillingResponseCode.SERVICE_DISCONNECTED), null);
            return;
        }
        List<SkuDetails> details = new ArrayList<SkuDetails>();
        for (String sku : params.mSkus) {
            details.add(new SkuDetails(sku));
        }
        listener.onSkuDetailsResponse(result(BillingResponseCode.OK), details);
    }

    /**
     * No purchase screen is shown, unlike the real client. The outcome goes to the listener at
     * once, before this method returns.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!mReady) {
            mListener.onPurchasesUpdated(result(BillingResponseCode.SERVICE_DISCONNECTED), null);
            return result(BillingResponseCode.SERVICE_DISCONNECTED);
        }
        String sku = params.mSkuDetails.getSku();
        int responseCode;
        Purchase purchase;
        synchronized (BillingClient.class) {
            purchase = OWNED.get(sku);
            if (purchase != null) {
                responseCode = BillingResponseCode.ITEM_ALREADY_OWNED;
            } else if (!sPays) {
                responseCode = BillingResponseCode.USER_CANCELED;
            } else {
                sPurchaseCount++;
                purchase = Purchase.create(sku, mContext.getPackageName(), params.mObfuscatedAccountId, sPurchaseCount);
                OWNED.put(sku, purchase);
                responseCode = BillingResponseCode.OK;
            }
        }
        mListener.onPurchasesUpdated(result(responseCode),
                purchase == null ? null : Collections.singletonList(purchase));
        return result(BillingResponseCode.OK);
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!mReady) {
            return new Purchase.PurchasesResult(result(BillingResponseCode.SERVICE_DISCONNECTED), null);
        }
        synchronized (BillingClient.class) {
            return new Purchase.PurchasesResult(result(BillingResponseCode.OK), new ArrayList<Purchase>(OWNED.values()));
        }
    }

    /**
     * Answers on the caller's thread before returning, unlike the real asynchronous consume.
     */
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        int responseCode = BillingResponseCode.ITEM_NOT_OWNED;
        if (!mReady) {
            responseCode = BillingResponseCode.SERVICE_DISCONNECTED;
        } else {
            synchronized (BillingClient.class) {
                for (Purchase purchase : OWNED.values()) {
                    if (purchase.getPurchaseToken().equals(params.mPurchaseToken)) {
                        OWNED.values().remove(purchase);
                        responseCode = BillingResponseCode.OK;
                        break;
                    }
                }
            }
        }
        listener.onConsumeResponse(result(responseCode), params.mPurchaseToken);
    }
}
