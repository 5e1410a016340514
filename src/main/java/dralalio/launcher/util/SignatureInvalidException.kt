/*
 * Exception subclass that requires a message and accepts an optional cause.
 */
package dralalio.launcher.util

internal class SignatureInvalidException(message: String, cause: Throwable? = null) :
    Exception(message, cause)
