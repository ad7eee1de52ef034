// Stand-in for Google Play billing, which is not rebuilt here: a plain store held in memory.
package com.android.billingclient.api;

public interface BillingClientStateListener {

    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
