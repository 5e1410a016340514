/*
 * Cloneable call contract: enqueue with a Callback, cancel, and timeout() returning a Response.
 */
package unnamed

import okhttp3.Response

interface Call : Cloneable {

    fun enqueue(callback: Callback)

    fun cancel()

    fun timeout(): Response

    interface Factory {

    }
}
