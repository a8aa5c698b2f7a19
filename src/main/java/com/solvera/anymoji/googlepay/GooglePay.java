package com.solvera.anymoji.googlepay;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.solvera.anymoji.utils.KeyValueUtil;
import com.orhanobut.logger.Logger;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Google Play subscriptions. The constructor connects and restores: it answers onRestoreSuccess
 * or onRestoreFailure exactly once, also when no store exists (a 3 s timeout answers failure).
 * It is the only writer of "has_subscribed", and only a store answer can make that true.
 */
public class GooglePay implements PurchasesUpdatedListener {

    /** The two subscription SKUs offered on the subscription screens. */
    static final String SKU_WEEKLY = "com.solvera.anymoji.subscription.weekly.02";
    static final String SKU_YEARLY = "com.solvera.anymoji.subscription.yearly.20200303";

    /**
     * Three seconds.
     */
    private static final long RESTORE_TIMEOUT_MS = 3000;

    /** Creates the BillingClient; tests may replace it to drive the store's answers. */
    interface BillingClientFactory {
        BillingClient create(Activity activity, PurchasesUpdatedListener listener);
    }

    /**
     * The default builder enables pending purchases. Such purchases still reach handlePurchases
     * but are skipped until their state is PURCHASED.
     */
    static BillingClientFactory sBillingClientFactory = new BillingClientFactory() {
        @Override
        public BillingClient create(Activity activity, PurchasesUpdatedListener listener) {
            return BillingClient.newBuilder(activity).setListener(listener).enablePendingPurchases().build();
        }
    };

    final Activity mActivity;
    final GooglePayListener mListener;
    /**
     * BillingManager and all listener callbacks post through this main-looper handler.
     */
    final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Keyed by SKU and filled by querySkuDetails and BillingManager. BillingManager reads it to
     * skip a details query.
     */
    final Map<String, SkuDetails> mSkuDetails = new HashMap<>();
    /** Purchase token per owned SKU, used to replace one subscription with the other. */
    final Map<String, String> mOwnedTokens = new HashMap<>();
    BillingClient mBillingClient;
    private final BillingManager mBillManager;
    /**
     * Read and set inside the posted runnable, so only the first of several posted answers is
     * delivered.
     */
    private boolean mRestoreAnswered = false;
    /**
     * True from launchBillingFlow until the store answers or the posted launch failure runs.
     */
    boolean mPurchaseInFlight = false;
    /** Set when BillingManager reported a failed launch, so the store's echo of it is dropped. */
    boolean mLaunchFailureReported = false;
    /**
     * Stored and returned here. onPurchasesUpdated clears it after every purchase result it passes
     * on.
     */
    private boolean mStartToSubscribe = false;
    /**
     * The SKU of the last purchased item handled. When several are owned, the one handled last
     * wins.
     */
    private String mProductId;

    public GooglePay(Activity activity, GooglePayListener listener) {
        mActivity = activity;
        mListener = listener;
        mBillManager = new BillingManager(this);
        // Scheduled first, so that a client which never calls back still leads to an answer.
        // destroy removes this timeout.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Logger.d("GooglePay restore timed out");
                answerRestore(null);
            }
        }, RESTORE_TIMEOUT_MS);
        try {
            mBillingClient = sBillingClientFactory.create(activity, this);
            mBillingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    // Both queries start together; the restore answer does not wait for the SKU
                    // details.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        querySkuDetails();
                        restore();
                    } else {
                        Logger.d("GooglePay setup failed: " + billingResult.getResponseCode());
                        answerRestore(null);
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    // A disconnect after the restore was answered changes nothing, since
                    // answerRestore delivers only once.
                    answerRestore(null);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            answerRestore(null);
        }
    }

    private void querySkuDetails() {
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(Arrays.asList(SKU_WEEKLY, SKU_YEARLY))
                .setType(BillingClient.SkuType.SUBS).build();
        // The results are cached and reported on the main looper, just as BillingManager caches
        // its own queries.
        mBillingClient.querySkuDetailsAsync(params, (billingResult, list) -> mHandler.post(() -> {
            if (list != null) {
                for (SkuDetails details : list) mSkuDetails.put(details.getSku(), details);
            }
            // Some listeners declare a non-null list; the store may answer null.
            mListener.onSkuGet(list != null ? list : new java.util.ArrayList<SkuDetails>());
        }));
    }

    private void restore() {
        mBillingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, (billingResult, purchases) -> {
            // A failed query reports failure, not "not subscribed", so the stored has_subscribed
            // keeps its value.
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null) {
                answerRestore(null);
                return;
            }
            // Unlike onPurchasesUpdated, handlePurchases is called directly inside this callback;
            // only the answer is posted.
            answerRestore(handlePurchases(purchases));
        });
    }

    /**
     * Records the owned subscriptions, acknowledges new ones and returns whether one is owned.
     * Pending purchases do not count.
     */
    private boolean handlePurchases(List<Purchase> purchases) {
        boolean purchased = false;
        for (Purchase purchase : purchases) {
            // A PENDING purchase is passed over entirely: no token is recorded and no
            // acknowledgement is sent.
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) continue;
            purchased = true;
            // A purchase may list several SKUs; each one is given the same token.
            for (String sku : purchase.getSkus()) {
                mProductId = sku;
                mOwnedTokens.put(sku, purchase.getPurchaseToken());
            }
            // The acknowledgement result is only logged. A later restore or update acknowledges
            // again if the purchase is still unacknowledged.
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken()).build();
                mBillingClient.acknowledgePurchase(params,
                        result -> Logger.d("GooglePay acknowledge: " + result.getResponseCode()));
            }
        }
        return purchased;
    }

    /** Delivers the restore result once, on the main thread; null means failure. */
    private void answerRestore(final Boolean isPurchased) {
        // Posted even when already on the main thread, so the flag check and the listener call
        // always run on the handler, in order.
        mHandler.post(() -> {
            if (mRestoreAnswered) return;
            mRestoreAnswered = true;
            if (isPurchased == null) {
                mListener.onRestoreFailure();
            } else {
                // Only a store answer writes this. A false answer clears a previously stored
                // subscription.
                KeyValueUtil.INSTANCE.put("has_subscribed", isPurchased.booleanValue());
                mListener.onRestoreSuccess(isPurchased);
            }
        });
    }

    @Override
    public void onPurchasesUpdated(final BillingResult billingResult, final List<Purchase> purchases) {
        mHandler.post(() -> {
            int code = billingResult.getResponseCode();
            // Example: a launch returns an error, and BillingManager reports it and sets
            // mLaunchFailureReported. The store's matching error arriving here is then dropped
            // once, and the flag is cleared.
            if (code != BillingClient.BillingResponseCode.OK && mLaunchFailureReported) {
                mLaunchFailureReported = false;
                return;
            }
            mPurchaseInFlight = false;
            mStartToSubscribe = false;
            // An OK code whose purchases contain nothing PURCHASED, for example only pending ones,
            // falls through to failure.
            if (code == BillingClient.BillingResponseCode.OK && purchases != null && handlePurchases(purchases)) {
                // Written here because a successful purchase does not pass through answerRestore.
                KeyValueUtil.INSTANCE.put("has_subscribed", true);
                mListener.onPurchaseSuccess();
            } else if (code == BillingClient.BillingResponseCode.USER_CANCELED) {
                mListener.onCancel();
            } else {
                mListener.onPurchaseFailure();
            }
        });
    }

    public void setStartToSubscribe(boolean startToSubscribe) {
        mStartToSubscribe = startToSubscribe;
    }

    public boolean isStartToSubscribe() {
        return mStartToSubscribe;
    }

    public BillingManager getBillManager() {
        return mBillManager;
    }

    /** The SKU of the owned subscription, or null when none is known. */
    public String getProductId() {
        return mProductId;
    }

    public void destroy() {
        // Drops every pending post, including the restore timeout and queued listener calls, so
        // none of them reaches the listener after this.
        mHandler.removeCallbacksAndMessages(null);
        if (mBillingClient != null) {
            try {
                mBillingClient.endConnection();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
