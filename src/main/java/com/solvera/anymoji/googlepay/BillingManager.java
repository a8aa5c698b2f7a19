/*
 * Turns a SKU id into a store purchase screen. Details already cached in GooglePay.mSkuDetails are
 * used at once; otherwise they are queried, cached, and looked up again on the main looper. Before
 * launching, it sets GooglePay's in-flight flags, which GooglePay.onPurchasesUpdated also reads.
 * Through that shared state, a failed flow reaches the listener once.
 */
package com.solvera.anymoji.googlepay;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.orhanobut.logger.Logger;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Starts purchase flows on the BillingClient of one GooglePay. Results come back through that
 * GooglePay's onPurchasesUpdated; when no flow can start, onPurchaseFailure is reported.
 */
public class BillingManager {

    /**
     * The client, caches, handler, listener and flags all belong to this GooglePay; BillingManager
     * keeps no state of its own.
     */
    private final GooglePay mGooglePay;

    BillingManager(GooglePay googlePay) {
        mGooglePay = googlePay;
    }

    /**
     * Buys without replacing an owned subscription.
     */
    public void initiatePurchaseFlow(String skuId, String billingType) {
        initiatePurchaseFlow(skuId, null, billingType);
    }

    /**
     * oldSkus names the owned subscription this one replaces; the same SKU, or one without a
     * known purchase token, is bought without replacement.
     */
    public void initiatePurchaseFlow(final String skuId, final ArrayList<String> oldSkus, final String billingType) {
        BillingClient client = mGooglePay.mBillingClient;
        // A client that is still connecting, or was never built, fails at once. The failure is
        // posted, so the listener hears it after this call returns.
        if (skuId == null || client == null || !client.isReady()) {
            reportFailure();
            return;
        }
        SkuDetails details = mGooglePay.mSkuDetails.get(skuId);
        if (details != null) {
            launch(details, oldSkus);
            return;
        }
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(Collections.singletonList(skuId)).setType(billingType).build();
        // Posting moves the caching and the launch onto the main looper, where GooglePay also
        // fills the same map.
        client.querySkuDetailsAsync(params, (billingResult, list) -> mGooglePay.mHandler.post(() -> {
            if (list != null) {
                for (SkuDetails d : list) mGooglePay.mSkuDetails.put(d.getSku(), d);
            }
            // The cache is read again instead of scanning the list, so details cached by an
            // earlier query also count. A reply without this SKU ends in failure.
            SkuDetails found = mGooglePay.mSkuDetails.get(skuId);
            if (found != null) {
                launch(found, oldSkus);
            } else {
                reportFailure();
            }
        }));
    }

    private void launch(SkuDetails details, ArrayList<String> oldSkus) {
        BillingFlowParams.Builder builder = BillingFlowParams.newBuilder().setSkuDetails(details);
        if (oldSkus != null) {
            for (String oldSku : oldSkus) {
                // Example: buying yearly with oldSkus [weekly] and a known weekly token makes this
                // a replacement. Buying weekly again skips the replacement, and only the first
                // match is used.
                String token = oldSku == null ? null : mGooglePay.mOwnedTokens.get(oldSku);
                if (token != null && !oldSku.equals(details.getSku())) {
                    builder.setSubscriptionUpdateParams(BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                            .setOldSkuPurchaseToken(token).build());
                    break;
                }
            }
        }
        // Set before launching. onPurchasesUpdated clears mPurchaseInFlight, so whichever runs
        // first, it or the posted failure below, decides which one reports.
        mGooglePay.mPurchaseInFlight = true;
        mGooglePay.mLaunchFailureReported = false;
        BillingResult result = mGooglePay.mBillingClient.launchBillingFlow(mGooglePay.mActivity, builder.build());
        Logger.d("launchBillingFlow: " + result.getResponseCode());
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            // The store may report this failure through onPurchasesUpdated too; only one is passed on.
            mGooglePay.mHandler.post(() -> {
                if (mGooglePay.mPurchaseInFlight) {
                    mGooglePay.mPurchaseInFlight = false;
                    mGooglePay.mLaunchFailureReported = true;
                    mGooglePay.mListener.onPurchaseFailure();
                }
            });
        }
    }

    private void reportFailure() {
        mGooglePay.mHandler.post(() -> mGooglePay.mListener.onPurchaseFailure());
    }
}
