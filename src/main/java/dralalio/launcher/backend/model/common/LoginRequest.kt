package dralalio.launcher.backend.model.common

import kotlinx.serialization.Serializable

/**
 * Request to login and attempt to obtain an access token for this device.
 *
 * @param purchaseToken Purchase token.
 * @param sku SKU of the purchased product.
 * @param deviceId Device ID.
 * @param oldToken Previously used token, if any.
 */
@Serializable
data class LoginRequest(
        val purchaseToken: String,
        val sku: String,
        val deviceId: String,
        val oldToken: String? = null
)
