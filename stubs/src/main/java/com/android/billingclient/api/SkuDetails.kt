// Stand-in for Play Billing's SkuDetails (see BillingClient.kt): the product's JSON as the store gives it.
package com.android.billingclient.api

import org.json.JSONObject

class SkuDetails(jsonSkuDetails: String) {
    private val json = JSONObject(jsonSkuDetails)
    val sku: String get() = json.getString("productId")
    val type: String get() = json.getString("type")
    val price: String get() = json.optString("price")
    val freeTrialPeriod: String get() = json.optString("freeTrialPeriod")
}
