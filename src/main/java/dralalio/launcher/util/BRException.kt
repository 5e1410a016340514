package dralalio.launcher.util

import com.android.billingclient.api.BillingResult

/**
 * Exception for an error-reporting BillingResult; the message is built from that result.
 */
class BRException(private val billingResult: BillingResult?) : Exception(billingResult?.toReadableString() ?: "Billing result is null") {
    /**
     * Response codes 6 and 2 count as retryable; a null result never does.
     */
    val isRetryable: Boolean get() = when (billingResult?.responseCode) {
        6, 2 -> true
        else -> false
    }
}
