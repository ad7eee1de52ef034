/*
 * Connects the app to the Google Play Billing library and reports results to IabInterface as JSON
 * strings or flags. onCreate or initialize builds one BillingClient and starts its connection.
 * When onBillingSetupFinished reports OK, the code sets the ready flags, re-delivers owned
 * purchases and signals setup. queryIventory fills skusWithSkuDetails through
 * onSkuDetailsResponse, and purchase looks up that cache before it launches the billing flow.
 * Results come back through onPurchasesUpdated, and consume through onConsumeResponse. The flags
 * isPurchasing and isServiceConnected are shared between these callbacks and gate purchase, so
 * setup and an inventory query must finish before a purchase can go ahead.
 */
package com.talmeto.unityandroid.payment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.talmeto.unityandroid.MainActivity;
import com.talmeto.unityandroid.base.framework.IBean;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyGooglePaymentUtils implements
        IBean,
        PurchasesUpdatedListener,
        BillingClientStateListener,
        SkuDetailsResponseListener,
        ConsumeResponseListener {

    private static final String SIG = "MyGooglePaymentUtils";
    private static volatile BillingClient INSTANCE;

    private BillingClient billingClient;
    /**
     * Maps each SKU id to its SkuDetails; onSkuDetailsResponse adds to it and purchase reads it.
     * Entries build up across queries, and a later response for the same SKU overwrites the
     * earlier one.
     */
    public Map<String,SkuDetails> skusWithSkuDetails = new HashMap<String,SkuDetails>();
    /**
     * Set true only by a successful setup and cleared by destroyRunnable; isInitialized() returns
     * it.
     */
    private boolean isInitialized = false;
    /**
     * True only when the feature check in onBillingSetupFinished returns OK; destroyRunnable
     * clears it.
     */
    private boolean isSupport = false;
    private List<String> goodsList = null;
    /**
     * Blocks a second billing flow. purchase sets it just before launching, and onPurchasesUpdated
     * or purchase's exception path clears it.
     */
    private boolean isPurchasing = false;
    /**
     * Set by a successful setup and cleared by onBillingServiceDisconnected; purchase refuses to
     * run while it is false.
     */
    private boolean isServiceConnected = false;
    private String base64EncodePublicKey;
    /**
     * SKU of the flow now in progress. purchase sets it, and the exception path or an
     * ITEM_ALREADY_OWNED result clears it.
     */
    private String purchasingGoodsId = null;
    /**
     * Static, so it is read once when the class is initialized. It serves as the builder context,
     * the activity for launchBillingFlow and the source of the main handler.
     */
    public static MainActivity MainActivityContext = MainActivity.getContext();
    private boolean isDebug;

    /**
     * Only stores the key and debug flag; nothing connects until onCreate or initialize runs.
     */
    public MyGooglePaymentUtils(String googleKey, boolean debug)
    {
        this.base64EncodePublicKey = googleKey;
        isDebug = debug;
    }

    /**
     * Resets the three state flags but leaves billingClient and isServiceConnected as they are.
     * Removing itself from the main handler drops any pending posting of this runnable, and
     * initialize() does the same so a re-initialize cancels a pending reset.
     */
    private Runnable destroyRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d(SIG, "destroyRunnable call");
            isInitialized = false;
            isPurchasing = false;
            isSupport = false;
            try {
                MainActivityContext.getMainHandler().removeCallbacks(this);
            }catch (Exception e)
            {
                Log.d(SIG, "Exception message" + e.getMessage());
            }
        }
    };

    @Override
    public void onCreate(Activity activity, Bundle bundle) {
        Log.d(SIG, "onCreate: Start connection...");
        try {
            if (billingClient == null) {
                billingClient = BillingClient.newBuilder(MainActivityContext)
                        .setListener(this)
                        .enablePendingPurchases()
                        .build();
                if (!billingClient.isReady()) {
                    Log.d(SIG, "BillingClient: Start connection...");
                    billingClient.startConnection(this);
                }
            }
        }catch (Exception e) {
            Log.d(SIG, "onCreate Exception message" + e.getMessage());
        }
    }

    @Override
    public void onStart(Activity activity) {

    }

    @Override
    public void onResume(Activity activity) {
    }

    @Override
    public void onPause(Activity activity) {

    }

    @Override
    public void onStop(Activity activity) {

    }

    @Override
    public void onRestart(Activity activity) {

    }

    @Override
    public void onDestroy(Activity activity) {
        try {
            if (billingClient.isReady()) {
                Log.d(SIG, "BillingClient can only be used once -- closing connection");
                billingClient.endConnection();
            }
            destroyRunnable.run();
        }catch (Exception e) {
            Log.d(SIG, "onDestroy Exception message" + e.getMessage());
        }
    }

    @Override
    public void onSaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onRestoreInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    public boolean isInitialized() {
        return isInitialized;
    }

    /**
     * Reflects the IN_APP_ITEMS_ON_VR feature check made during setup, not general billing
     * availability.
     */
    public boolean isSupport() {
        return isSupport;
    }

    /**
     * Works like onCreate but first cancels a pending destroyRunnable. When the client already
     * exists, as it does when called from onBillingServiceDisconnected or a failed setup, the only
     * effect is that cancellation.
     */
    public void initialize() {
        try {
            MainActivityContext.getMainHandler().removeCallbacks(destroyRunnable);

            if (billingClient == null) {
                billingClient = BillingClient.newBuilder(MainActivityContext)
                        .setListener(this)
                        .enablePendingPurchases()
                        .build();
                if (!billingClient.isReady()) {
                    Log.d(SIG, "BillingClient: Start connection...");
                    billingClient.startConnection(this);
                }
            }
        }catch (Exception e) {
            Log.d(SIG, "initialize Exception message" + e.getMessage());
        }
    }

    /**
     * Queries INAPP purchases synchronously and passes each one in the PURCHASED state to
     * IabInterface.callDeliverCallback as JSON; pending purchases are skipped. Because
     * onBillingSetupFinished calls it, owned items are re-delivered after every successful setup.
     */
    public void queryPurchases() {
        Log.d(SIG, "queryPurchases:");
        try {
            Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
            List<Purchase> purchases = purchasesResult.getPurchasesList();
            int responseCode = purchasesResult.getResponseCode();
            Log.d(SIG, "queryPurchases responseCode: " + responseCode);
            if (BillingClient.BillingResponseCode.OK == responseCode) {
                Log.d(SIG, "queryPurchases: succ");
                if (purchases != null) {
                    for (Purchase purchase : purchases) {
                        int state = purchase.getPurchaseState();
                        if (Purchase.PurchaseState.PURCHASED == state) {
                            JSONObject json = new JSONObject();
                            try {
                                Log.d(SIG, "queryPurchases sku = " + purchase.getSkus());
                                // replaceAll takes a regex, but this pattern has no
                                // metacharacters, so it renames every literal occurrence. The
                                // receiver then finds the "uid=..&id=.." string set by purchase
                                // under the developerPayload key.
                                String purchaseData = purchase.getOriginalJson().replaceAll("obfuscatedAccountId", "developerPayload");
                                json.put("purchaseTime", purchase.getPurchaseTime());
                                json.put("developerPayload", purchase.getDeveloperPayload());
                                json.put("orderId", purchase.getOrderId());
                                json.put("originalJson", purchaseData);
                                json.put("packageName", purchase.getPackageName());
                                json.put("signature", purchase.getSignature());
                                // Holds the list from getSkus rather than a single id.
                                json.put("sku", purchase.getSkus());
                                json.put("token", purchase.getPurchaseToken());
                                json.put("purchaseState", purchase.getPurchaseState());
                            } catch (JSONException e) {
                                Log.e(SIG, e.getMessage(), e);
                            }
                            // Runs even if a put failed, so a partly filled object can still be
                            // delivered.
                            IabInterface.callDeliverCallback(json.toString());
                        }
                    }
                }
            }
        }catch (Exception e) {
            Log.d(SIG, "queryPurchases Exception message" + e.getMessage());
        }
    }

    /**
     * Replaces goodsList and sends an asynchronous details request for those INAPP SKUs. The
     * answer goes to onSkuDetailsResponse, which fills the cache that purchase needs. A null array
     * makes Arrays.asList throw, and that is only logged.
     */
    public void queryIventory(String[] skus) {
        try {
            if (!billingClient.isReady()) {
                Log.e(SIG, "queryPurchases: BillingClient is not ready");
            }

            goodsList = Arrays.asList(skus);
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(goodsList).setType(BillingClient.SkuType.INAPP);
            Log.d(SIG, "queryIventory: goodsList " + goodsList);

            billingClient.querySkuDetailsAsync(params.build(),this);
        }catch (Exception e) {
            Log.d(SIG, "queryIventory Exception message" + e.getMessage());
        }
    }

    /**
     * Wraps a response code as {"retCode":N}; for example, USER_CANCELED (1) becomes
     * {"retCode":1}. If put fails, the result is "{}".
     */
    String GetBaseRetJson(int responseCode){
        JSONObject json = new JSONObject();
        try {
            json.put("retCode",responseCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * Launches the Play purchase sheet for a SKU that an earlier queryIventory has cached. The
     * outcome arrives later in onPurchasesUpdated, not in this method's return.
     */
    public void purchase(String productId,String orderId,String sku,String userId) {
        Log.d(SIG, "purchase sku = " + sku);

        // Each of these guards returns without a callback, so the caller hears nothing when the
        // client is not ready, a flow is already running or the service is disconnected.
        if (!billingClient.isReady()) return;
        if (isPurchasing) return;
        if (!isServiceConnected) return;

        try {
            SkuDetails skuDetails = null;
            if (skusWithSkuDetails.size() != 0) {
                // A SKU missing from the cache leaves skuDetails null.
                skuDetails = skusWithSkuDetails.get(sku);
            }
            Log.i(SIG, "purchase: count " + skusWithSkuDetails);
            Log.i(SIG, "purchase: skuDetails " + skuDetails);
            // Example: userId "42" and orderId "A7" give "uid=42&id=A7". The string is stored as
            // the account id and comes back in the purchase JSON.
            String developerPayload = String.format("uid=%s&id=%s", userId, orderId);
            Log.i(SIG, "setObfuscatedAccountId: developerPayload " + developerPayload);
            BillingFlowParams purchaseParams =
                    BillingFlowParams.newBuilder().setSkuDetails(skuDetails)
                            .setObfuscatedAccountId(developerPayload)
                            .build();
            // Set before launching because onPurchasesUpdated, which clears isPurchasing, can only
            // arrive after the launch. The launch result itself is only logged.
            isPurchasing = true;
            purchasingGoodsId = sku;
            BillingResult billingResult = billingClient.launchBillingFlow(MainActivityContext, purchaseParams);
            int responseCode = billingResult.getResponseCode();
            String debugMessage = billingResult.getDebugMessage();
            Log.d(SIG, "launchBillingFlow: BillingResponse " + responseCode + " debugMessage : " + debugMessage);
        }
        catch (Exception e)
        {
            // Clears the in-progress state and reports ERROR (6), so the receiver still gets a
            // purchase callback when building or launching throws.
            isPurchasing = false;
            Log.d(SIG, "Exception message" + e.getMessage());
            purchasingGoodsId = null;
            IabInterface.callPurchaseCallback(GetBaseRetJson(BillingClient.BillingResponseCode.ERROR));
        }
    }

    /**
     * Asks Play to consume the token asynchronously; the result goes to onConsumeResponse. When
     * the client is not ready nothing happens, and only IllegalStateException is caught.
     */
    public void consume(String purchaseToken) {
        if (billingClient.isReady()) {
            try {
                Log.d(SIG, "consume purchaseToken = " + purchaseToken);
                ConsumeParams params = ConsumeParams.newBuilder()
                        .setPurchaseToken(purchaseToken)
                        .build();
                billingClient.consumeAsync(params,this);
            } catch (IllegalStateException stateException) {
                Log.d(SIG, "consume IllegalStateException message" + stateException.getMessage());
            }
        }
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        Log.d(SIG, "onBillingSetupFinished responseCode : " + responseCode + " debugMessage : " + debugMessage);
        try {
            if (responseCode == BillingClient.BillingResponseCode.OK) {
                isInitialized = true;
                isServiceConnected = true;
                queryPurchases();
                if (billingClient.isFeatureSupported(BillingClient.FeatureType.IN_APP_ITEMS_ON_VR).getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    isSupport = true;
                }
                IabInterface.callSetupCallback(true);
            } else {
                initialize();
                IabInterface.callSetupCallback(false);
            }
        }catch(Exception e) {
            Log.d(SIG, "onBillingSetupFinished Exception message" + e.getMessage());
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        Log.d(SIG, "onBillingServiceDisconnected");
        isServiceConnected = false;
        initialize();
    }

    @Override
    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
        if (billingResult == null) {
            Log.wtf(SIG, "onSkuDetailsResponse: null BillingResult");
            IabInterface.callQueryIventoryCallback("fail");
            return;
        }
        try {
            int responseCode = billingResult.getResponseCode();
            String debugMessage = billingResult.getDebugMessage();
            if (responseCode != BillingClient.BillingResponseCode.OK) {
                Log.wtf(SIG, "onSkuDetailsResponse responseCode : " + responseCode + " debugMessage : " + debugMessage);
                IabInterface.callQueryIventoryCallback("fail");
                return;
            } else {
                Log.i(SIG, "onSkuDetailsResponse: responseCode : " + responseCode + " debugMessage : " + debugMessage);
            }
            Log.i(SIG, "onSkuDetailsResponse: skuDetailsList " + skuDetailsList);
            if (skuDetailsList == null) {
                Log.w(SIG, "onSkuDetailsResponse: null SkuDetails list");
            } else {
                for (SkuDetails skuDetails : skuDetailsList) {
                    skusWithSkuDetails.put(skuDetails.getSku(), skuDetails);
                }
                IabInterface.callQueryIventoryCallback("succ");
            }
        }catch (Exception e) {
            Log.d(SIG, "onSkuDetailsResponse Exception message" + e.getMessage());
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        isPurchasing = false;
        if (billingResult == null) {
            Log.wtf(SIG, "onPurchasesUpdated: null BillingResult");
            IabInterface.callPurchaseCallback(GetBaseRetJson(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE));
            return;
        }
        int responseCode = billingResult.getResponseCode();

        // This bare {"retCode":N} is what every code other than OK sends.
        String callbackJson = GetBaseRetJson(responseCode);

        String debugMessage = billingResult.getDebugMessage();

        Purchase purchase = null;
        if (purchases != null)
        {
            // Only the first purchase in the list is ever reported.
            purchase = purchases.get(0);
        }
        Log.d(SIG, "onPurchasesUpdated: $responseCode : " + responseCode + " debugMessage : " + debugMessage);
        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK:
                // An OK result with a null list sends no callback.
                if (purchases == null) {
                    Log.d(SIG, "onPurchasesUpdated: null purchase list");
                } else {
                    JSONObject json = new JSONObject();
                    try {
                        String purchaseData = purchase.getOriginalJson().replaceAll("obfuscatedAccountId", "developerPayload");
                        json.put("purchaseTime", purchase.getPurchaseTime());
                        json.put("developerPayload", purchase.getDeveloperPayload());
                        json.put("orderId", purchase.getOrderId());
                        json.put("originalJson", purchaseData);
                        json.put("packageName", purchase.getPackageName());
                        json.put("signature", purchase.getSignature());
                        json.put("sku", purchase.getSkus());
                        json.put("token", purchase.getPurchaseToken());
                        json.put("purchaseState", purchase.getPurchaseState());
                        // Added so the receiver finds the result code together with the purchase
                        // fields.
                        json.put("retCode", responseCode);
                    } catch (JSONException e) {
                        Log.e(SIG, e.getMessage(), e);
                    }
                    Log.d(SIG, "onPurchasesUpdated: json = " + json.toString());
                    IabInterface.callPurchaseCallback(json.toString());
                }
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                Log.i(SIG, "onPurchasesUpdated: The user already owns this item");
                // This is the only result code that clears purchasingGoodsId.
                if(purchasingGoodsId != null)
                {
                    purchasingGoodsId = null;
                }

                if (purchase != null)
                {
                    JSONObject json = new JSONObject();
                    try {
                        String purchaseData = purchase.getOriginalJson().replaceAll("obfuscatedAccountId", "developerPayload");
                        json.put("purchaseTime", purchase.getPurchaseTime());
                        json.put("developerPayload", purchase.getDeveloperPayload());
                        json.put("orderId", purchase.getOrderId());
                        json.put("originalJson", purchaseData);
                        json.put("packageName", purchase.getPackageName());
                        json.put("signature", purchase.getSignature());
                        json.put("sku", purchase.getSkus());
                        json.put("token", purchase.getPurchaseToken());
                        json.put("purchaseState", purchase.getPurchaseState());
                        // The item is reported first with retCode forced to OK, and then again
                        // at the next callback with the real ITEM_ALREADY_OWNED code, so the
                        // receiver gets two purchase callbacks for this case.
                        json.put("retCode",BillingClient.BillingResponseCode.OK);
                    } catch (JSONException e) {
                        Log.e(SIG, e.getMessage(), e);
                    }
                    IabInterface.callPurchaseCallback(json.toString());
                }

                IabInterface.callPurchaseCallback(callbackJson);
                break;
            // The configuration message is only logged; the receiver gets the bare retCode (5).
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                Log.e(SIG, "onPurchasesUpdated: Developer error means that Google Play "
                        + "does not recognize the configuration. If you are just getting started, "
                        + "make sure you have configured the application correctly in the "
                        + "Google Play Console. The SKU product ID must match and the APK you "
                        + "are using must be signed with release keys."
                );
                IabInterface.callPurchaseCallback(callbackJson);
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                Log.i(SIG, "onPurchasesUpdated: User canceled the purchase");
                IabInterface.callPurchaseCallback(callbackJson);
                break;
            // Any other code, such as ITEM_UNAVAILABLE or SERVICE_UNAVAILABLE, goes to the
            // receiver as the bare retCode.
            default:
                Log.e(SIG, "onPurchasesUpdated: purchases fail");
                IabInterface.callPurchaseCallback(callbackJson);
                break;
        }
    }

    @Override
    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
        Log.d(SIG, "onConsumeResponse");
        try {
            if (billingResult == null) {
                Log.d(SIG, "onConsumeResponse: null BillingResult");
                return;
            }
            int responseCode = billingResult.getResponseCode();
            String debugMessage = billingResult.getDebugMessage();
            Log.d(SIG, "onConsumeResponse: $responseCode : " + responseCode + " debugMessage : " + debugMessage);
            if (responseCode != BillingClient.BillingResponseCode.OK) {
                Log.d(SIG, "onConsumeResponse: fail purchaseToken = " + purchaseToken);
                consume(purchaseToken);
            } else {
                Log.d(SIG, "onConsumeResponse: succ");
            }
        }catch (Exception e)
        {
            Log.d(SIG, "onSkuDetailsResponse Exception message" + e.getMessage());
        }
    }
}
