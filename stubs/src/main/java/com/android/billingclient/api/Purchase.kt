// Stand-in for Play Billing's Purchase (see BillingClient.kt): the purchase's JSON as the store gives it.
package com.android.billingclient.api

import org.json.JSONObject

class Purchase(jsonPurchaseInfo: String, val signature: String) {
    object PurchaseState {
        const val UNSPECIFIED_STATE = 0
        const val PURCHASED = 1
        const val PENDING = 2
    }

    class PurchasesResult(val billingResult: BillingResult, val purchasesList: List<Purchase>?)

    private val json = JSONObject(jsonPurchaseInfo)
    val purchaseToken: String get() = json.getString("purchaseToken")
    val sku: String get() = json.getString("productId")
    val purchaseTime: Long get() = json.optLong("purchaseTime")
    val orderId: String get() = json.optString("orderId")
    val isAcknowledged: Boolean get() = json.optBoolean("acknowledged", true)
    val isAutoRenewing: Boolean get() = json.optBoolean("autoRenewing")
    /**
     * Any nonzero JSON state gives PENDING here; Play Billing gives PENDING only for state 4.
     */
    val purchaseState: Int get() = if (json.optInt("purchaseState") == 0) PurchaseState.PURCHASED else PurchaseState.PENDING
}
