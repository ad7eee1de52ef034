/*
 * Static bridge between Unity and the Google Play billing helper held by MainActivity. Setup
 * passes the encoded public key to MainActivity. Each operation looks up the MyGooglePaymentUtils
 * bean, does nothing if it is absent, and otherwise hands the call to MainActivity's background
 * runner. Results travel the other way through the call…Callback methods, which pass JSON or a
 * setup flag to the Unity object GooglePayManager. Each method catches and logs exceptions raised
 * during the call rather than throwing them to the caller.
 */
package com.talmeto.unityandroid.payment;

import android.util.Log;

import com.talmeto.unityandroid.MainActivity;
import com.unity3d.player.UnityPlayer;

public class IabInterface {

    public static String SIG = IabInterface.class.getSimpleName();
    public static MainActivity MainActivityContext = MainActivity.getContext();
    private static String UNITY_OBJECT_NAME = "GooglePayManager";



    public static void initIabBean(String base64EncodePublicKey) {
        Log.d(SIG, "initIabBean base64EncodePublicKey = " + base64EncodePublicKey);
        try {
            MainActivityContext.initGooglePaymentBean(base64EncodePublicKey);
        } catch (Exception e) {
            Log.d(SIG, "initIabBean Exception message" + e.getMessage());
        }
    }


    /**
     * Returns false both when the bean is missing and when the query throws, so a false result
     * does not tell "unsupported" apart from "not set up".
     */
    public static boolean isSupport() {
        boolean result = false;

        try {
            MyGooglePaymentUtils googlePaymentBean = MainActivityContext.getGooglePaymentBean();
            if (googlePaymentBean != null) {
                result = googlePaymentBean.isSupport();
            }
        } catch (Exception e) {
            Log.d(SIG, "isSupport Exception message" + e.getMessage());
        }
        return result;

    }

    /**
     * Same fallback as isSupport: false when there is no bean or the check throws.
     */
    public static boolean isInitialized() {
        boolean result = false;

        try {
            MyGooglePaymentUtils googlePaymentBean = MainActivityContext.getGooglePaymentBean();
            if (googlePaymentBean != null) {
                result = googlePaymentBean.isInitialized();
            }
        } catch (Exception e) {
            Log.d(SIG, "isInitialized Exception message" + e.getMessage());
        }
        return result;
    }


    public static void initialize() {
        Log.d(SIG, "initialize");

        try {
            MyGooglePaymentUtils googlePaymentBean = MainActivityContext.getGooglePaymentBean();
            if (googlePaymentBean != null) {
                // This method and the operations below it return as soon as the work is handed to
                // runOnBGThread; they return nothing, so any result has to come back by another
                // path, such as the call…Callback methods.
                MainActivityContext.runOnBGThread(() ->{
                    googlePaymentBean.initialize();
                });
            }
        } catch (Exception e) {
            Log.d(SIG, "initialize Exception message" + e.getMessage());
        }

    }


    public static void queryIventory(String skuList) {
        try {
            MyGooglePaymentUtils googlePaymentBean = MainActivityContext.getGooglePaymentBean();
            if (googlePaymentBean != null) {
                Log.d(SIG, skuList);
                // Unity passes product ids as one comma-separated string, which is not trimmed:
                // "a,b" becomes {"a", "b"}, but "a, b" becomes {"a", " b"}. A null list throws
                // here and is logged, and no query starts.
                String[] split = skuList.split(",");
                MainActivityContext.runOnBGThread(() ->{
                    googlePaymentBean.queryIventory(split);
                });
            }
        } catch (Exception e) {
            Log.d(SIG, "queryIventory Exception message" + e.getMessage());
        }
    }

    public static void purchase(String orderId, String paymentId, String sku, String uid) {
        Log.d(SIG, "purchase orderId, paymentId,  sku, uid, channel" +
                orderId + paymentId + sku + uid);
        try {
            MyGooglePaymentUtils googlePaymentBean = MainActivityContext.getGooglePaymentBean();
            if (googlePaymentBean != null) {
                // The four arguments are captured by the lambda and passed unchanged to the bean
                // on the background thread.
                MainActivityContext.runOnBGThread(() ->{
                    googlePaymentBean.purchase(orderId, paymentId, sku, uid);
                });

            }
        } catch (Exception e) {
            Log.d(SIG, "purchase Exception message" + e.getMessage());
        }
    }

    public static void consume(String token) {
        try {
            MyGooglePaymentUtils googlePaymentBean = MainActivityContext.getGooglePaymentBean();
            // As with the other operations, a missing bean makes this call a silent no-op.
            if (googlePaymentBean != null) {
                MainActivityContext.runOnBGThread(() ->{
                    googlePaymentBean.consume(token);
                });
            }
        } catch (Exception e) {
            Log.d(SIG, "consume Exception message" + e.getMessage());
        }

    }

    /**
     * Each callback below targets a different method on GooglePayManager, and Unity delivers the
     * string message to that method.
     */
    public static void callDeliverCallback(String json) {
        try {
            // send purchase result to unity
            UnityPlayer.UnitySendMessage(UNITY_OBJECT_NAME, "OnDeliverCallback", json);
        } catch (Exception e) {
            Log.d(SIG, "callLuaDeliverCallback Exception message" + e.getMessage());
        }
    }

    public static void callSetupCallback(boolean setupSuccess) {
        Log.d(SIG, "callLuaSetupCallback " + setupSuccess);
        try {
            // send init result to unity
            UnityPlayer.UnitySendMessage(UNITY_OBJECT_NAME, "OnInitializeCallback", String.valueOf(setupSuccess));
        } catch (Exception e) {
            Log.d(SIG, "callLuaSetupCallback Exception message" + e.getMessage());
        }
    }

    public static void callQueryIventoryCallback(String json) {
        Log.d(SIG, "callqueryIventoryCallback " + json);
        try {
            // send query result to unity
            UnityPlayer.UnitySendMessage(UNITY_OBJECT_NAME, "OnQueryIventoryCallback", json);
        } catch (Exception e) {
            Log.d(SIG, "callQueryIventoryCallback Exception message" + e.getMessage());
        }
    }


    public static void callPurchaseCallback(String json) {
        Log.d(SIG, "callPurchaseCallback " + json);
        try {
            // send purchase result to unity
            UnityPlayer.UnitySendMessage(UNITY_OBJECT_NAME, "OnPurchaseCallback", json);
        } catch (Exception e) {
            Log.d(SIG, "callPurchaseCallback Exception message" + e.getMessage());
        }
    }

}
