/*
 * Exception pairing a billing response code with its purchase and cause. isOk holds only for code
 * 0, and isRetryable only for codes 2, 4 and 7.
 */
package dralalio.launcher.util

import com.android.billingclient.api.Purchase

/**
 * Exception raised during purchase process. As much as possible, indicates what happened.
 */
class PurchaseVerificationException(
    val responseCode: Int,
    val purchase: Purchase,
    cause: Throwable
) : Exception(buildMessage(responseCode, cause), cause) {
    val isOk = responseCode == 0

    val isRetryable = responseCode == 2
            || responseCode == 4
            || responseCode == 7

    companion object {
        private fun buildMessage(responseCode: Int, cause: Throwable): String {
            // Code 3 with cause message "x" gives "Error code 3: x"; a null message appends the
            // fallback text directly after the code.
            return "Error code $responseCode${cause.message?.let { ": $it" } ?: "No message attached."}"
        }
    }
}
