package dralalio.launcher.backend.model.common

import kotlinx.serialization.Serializable

/**
 * Request to check the given SKU.
 *
 * @param sku The SKU to check.
 * @param appVersion The current version of the app.
 */
@Serializable
data class CheckSkuRequest(
    val sku: String,
    val appVersion: String
)
