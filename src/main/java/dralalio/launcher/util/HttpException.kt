/*
 * Server connection exception for an HTTP code, with isNotFound set only for 404.
 */
package dralalio.launcher.util

import java.net.HttpURLConnection

internal class HttpException(code: Int) : ServerConnectionException(
    code == HttpURLConnection.HTTP_NOT_FOUND,
    "Unhandled HTTP response code: $code"
)
