/*
 * Stands in for the Play billing client and answers every call synchronously from its constructor
 * values. install swaps the factory GooglePay uses to make its client, and that factory hands the
 * fake the purchase listener that launchBillingFlow calls later. A fake must therefore be
 * installed before its GooglePay is created. install(null) puts back the factory that was saved
 * when the companion first loaded.
 */
package com.solvera.anymoji.googlepay

import android.app.Activity
import com.android.billingclient.api.*
import com.android.billingclient.api.BillingClient.BillingResponseCode.OK

/**
 * A test's own store, handed in through GooglePay.sBillingClientFactory: setup answers [setupCode], the
 * restore finds [owned], a purchase flow answers [purchaseCode] (with the bought SKU when OK).
 */
class FakeBillingClient(val setupCode: Int = OK, val owned: List<String> = emptyList(), val purchaseCode: Int = OK) : BillingClient() {
    /**
     * Set only by the factory from install, so launchBillingFlow needs the fake to have been
     * handed out through it.
     */
    private lateinit var listener: PurchasesUpdatedListener
    /** The SKUs of the purchase flows launched. */
    val launched = mutableListOf<String>()

    private fun result(code: Int) = BillingResult.newBuilder().setResponseCode(code).build()
    /**
     * A purchase JSON for one SKU with the token "t-" plus the SKU (weekly gives t-weekly) and
     * acknowledged set; the signature is empty.
     */
    private fun purchase(sku: String) = Purchase("""{"productId":"$sku","purchaseToken":"t-$sku","purchaseState":1,"acknowledged":true}""", "")

    /**
     * The setup listener is answered inside startConnection itself with setupCode, and isReady and
     * the connection state follow that same code.
     */
    override fun startConnection(l: BillingClientStateListener) = l.onBillingSetupFinished(result(setupCode))
    override fun isReady() = setupCode == OK
    override fun endConnection() {}
    override fun getConnectionState() = if (isReady) ConnectionState.CONNECTED else ConnectionState.DISCONNECTED
    /**
     * Every requested SKU gets details at one dollar, 1000000 micros in USD, whatever its id.
     */
    override fun querySkuDetailsAsync(p: SkuDetailsParams, l: SkuDetailsResponseListener) = l.onSkuDetailsResponse(result(OK),
        p.skusList.map { SkuDetails("""{"productId":"$it","type":"subs","price":"$1","price_amount_micros":1000000,"price_currency_code":"USD"}""") })
    /**
     * The restore sees exactly the owned SKUs as purchases, in order.
     */
    override fun queryPurchasesAsync(type: String, l: PurchasesResponseListener) = l.onQueryPurchasesResponse(result(OK), owned.map(::purchase))
    override fun launchBillingFlow(a: Activity, p: BillingFlowParams): BillingResult {
        val sku = p.zzj()[0].sku // billing 4.0.0 keeps the flow's SkuDetails behind this obfuscated accessor
        launched += sku
        // The listener is called before launchBillingFlow returns. Only OK carries the bought SKU,
        // and any other code gives a null list, while the call itself always reports OK.
        listener.onPurchasesUpdated(result(purchaseCode), if (purchaseCode == OK) listOf(purchase(sku)) else null)
        return result(OK)
    }
    override fun acknowledgePurchase(p: AcknowledgePurchaseParams, l: AcknowledgePurchaseResponseListener) {}
    override fun isFeatureSupported(feature: String) = result(OK)
    /**
     * The calls this fake does not serve throw, so a test that reaches one fails loudly.
     */
    override fun queryPurchases(type: String) = throw UnsupportedOperationException()
    override fun consumeAsync(p: ConsumeParams, l: ConsumeResponseListener) = throw UnsupportedOperationException()
    override fun launchPriceChangeConfirmationFlow(a: Activity, p: PriceChangeFlowParams, l: PriceChangeConfirmationListener) = throw UnsupportedOperationException()
    override fun queryPurchaseHistoryAsync(type: String, l: PurchaseHistoryResponseListener) = throw UnsupportedOperationException()

    companion object {
        // Captured when the companion first initialises, which is before install swaps the
        // factory, so install(null) can restore it.
        private val storeless = GooglePay.sBillingClientFactory
        const val WEEKLY = GooglePay.SKU_WEEKLY
        const val YEARLY = GooglePay.SKU_YEARLY

        /** Every GooglePay created from now on talks to [fake]; null goes back to the app's own (storeless) client. */
        fun install(fake: FakeBillingClient?) {
            GooglePay.sBillingClientFactory = if (fake == null) storeless else GooglePay.BillingClientFactory { _, l -> fake.listener = l; fake }
        }
    }
}
