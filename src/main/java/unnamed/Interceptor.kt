/*
 * Declares one interception step: intercept gets a Chain that exposes the request and its
 * timeouts, and whose proceed yields the Response.
 */
package unnamed

import okhttp3.Request
import okhttp3.Response

fun interface Interceptor {

    fun intercept(chain: Chain): Response

    interface Chain {

        fun request(): Request

        fun proceed(request: Request): Response

        fun connectTimeoutMillis(): Int

        fun readTimeoutMillis(): Int

        fun writeTimeoutMillis(): Int

    }

    companion object
}
