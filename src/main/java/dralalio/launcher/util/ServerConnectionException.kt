/*
 * Open base exception carrying an isNotFound flag, a default message and an optional cause.
 */
package dralalio.launcher.util

internal open class ServerConnectionException(
    val isNotFound: Boolean,
    message: String = "Server connection exception.",
    cause: Throwable? = null) : Exception(message, cause)
