/*
 * Declares the callbacks that GooglePay and BillingManager invoke: SKU details after setup, one
 * restore answer per GooglePay, and a success, cancel or failure for each purchase flow.
 */
package com.solvera.anymoji.googlepay;

import com.android.billingclient.api.SkuDetails;

import java.util.List;

/**
 * Results from GooglePay. A Java interface, so that implementers may declare onSkuGet with a
 * nullable, mutable or plain list. Every call arrives on the main thread.
 */
public interface GooglePayListener {

    void onSkuGet(List<SkuDetails> skuDetails);

    void onPurchaseSuccess();

    void onPurchaseFailure();

    /**
     * The restore that every new GooglePay runs; isPurchased is true only when the store reports
     * an owned subscription.
     */
    void onRestoreSuccess(boolean isPurchased);

    /**
     * No store answer: setup failed, the service disconnected, a query failed or nothing answered
     * in time.
     */
    void onRestoreFailure();

    /**
     * Sent when the store answers a purchase flow with USER_CANCELED.
     */
    void onCancel();
}
