// Stand-in for Google Play Billing (com.android.billingclient:billing), which no registry here
// serves: only the members the launcher calls. No store runs here, so nothing is owned and a
// purchase flow is answered as not paid; only a test's own call (recordTestPurchase) owns a
// product. The catalogue lists the products of stubs/billing/products.jsonl (one product's JSON a
// line: id, type, title, price), and a test may add more (addTestProduct).
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.io.File

class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {
    object BillingResponseCode {
        const val SERVICE_TIMEOUT = -3
        const val SERVICE_DISCONNECTED = -1
        const val OK = 0
        const val USER_CANCELED = 1
        const val BILLING_UNAVAILABLE = 3
        const val ITEM_UNAVAILABLE = 4
    }

    object SkuType {
        const val INAPP = "inapp"
        const val SUBS = "subs"
    }

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        /**
         * Ignored here; Play Billing's build rejects a builder on which this was not called.
         */
        fun enablePendingPurchases() = this
        fun build() = BillingClient(listener!!)
    }

    var isReady = false
        private set
    private val main = Handler(Looper.getMainLooper())

    /**
     * Always connects with OK here; onBillingServiceDisconnected is never called.
     */
    fun startConnection(stateListener: BillingClientStateListener) {
        main.post {
            isReady = true
            stateListener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK, null))
        }
    }

    /**
     * Answers OK whether or not startConnection ran; Play Billing answers SERVICE_DISCONNECTED
     * when not connected.
     */
    fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) {
        val found = catalogue.filter { it.sku in params.skus && it.type == params.type }
        main.post { listener.onSkuDetailsResponse(BillingResult(BillingResponseCode.OK, null), found) }
    }

    fun queryPurchases(skuType: String): Purchase.PurchasesResult =
        Purchase.PurchasesResult(BillingResult(BillingResponseCode.OK, null),
            owned.filter { p -> catalogue.any { it.sku == p.sku && it.type == skuType } })

    /** The flow opens, but no payment can be taken here: the answer is always "not paid". */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        launchedSkus += params.skuDetails.sku
        main.post { listener.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED, "no store: not paid"), null) }
        return BillingResult(BillingResponseCode.OK, null)
    }

    companion object {
        private val listed = File("stubs/billing/products.jsonl").readLines().filter { it.isNotBlank() }.map(::SkuDetails)
        private val catalogue = listed.toMutableList()
        private val owned = mutableListOf<Purchase>()
        /** The skus whose purchase flow was opened, newest last. */
        val launchedSkus = mutableListOf<String>()

        fun newBuilder(context: Context) = Builder()

        /** For tests only: puts a product in the stand-in's catalogue. */
        fun addTestProduct(details: SkuDetails) { catalogue += details }

        /** For tests only: records a paid purchase, as the store would after a real payment. */
        fun recordTestPurchase(purchase: Purchase) { owned += purchase }

        /** For tests only: takes back the products tests added, the purchases and the launched flows. */
        fun clearTestState() {
            catalogue.retainAll(listed)
            owned.clear()
            launchedSkus.clear()
        }
    }
}

class BillingResult(val responseCode: Int, val debugMessage: String?)

interface BillingClientStateListener {
    fun onBillingSetupFinished(result: BillingResult?)
    fun onBillingServiceDisconnected()
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?)
}

fun interface SkuDetailsResponseListener {
    fun onSkuDetailsResponse(result: BillingResult, skuDetailsList: List<SkuDetails>?)
}

class SkuDetailsParams private constructor(val skus: List<String>, val type: String) {
    class Builder internal constructor() {
        private var skus = listOf<String>()
        private var type = BillingClient.SkuType.INAPP
        fun setSkusList(skus: List<String>) = apply { this.skus = skus }
        fun setType(type: String) = apply { this.type = type }
        fun build() = SkuDetailsParams(skus, type)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class BillingFlowParams private constructor(val skuDetails: SkuDetails) {
    class Builder internal constructor() {
        private var skuDetails: SkuDetails? = null
        fun setSkuDetails(skuDetails: SkuDetails) = apply { this.skuDetails = skuDetails }
        fun build() = BillingFlowParams(skuDetails!!)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}
