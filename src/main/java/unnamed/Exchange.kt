package unnamed

import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import okio.Sink

/**
 * One request and its response, sent over a connection: writes the request, reads the response
 * and reports each step.
 */
interface Exchange {
    val connection: ExchangeConnection?

    fun writeRequestHeaders(request: Request)

    /**
     * When duplex is true, the body may still be written while the response is read.
     */
    fun createRequestBody(request: Request, duplex: Boolean): Sink

    fun flushRequest()

    fun finishRequest()

    fun noRequestBody()

    fun responseHeadersStart()

    fun readResponseHeaders(expectContinue: Boolean): Response.Builder?

    fun responseHeadersEnd(response: Response)

    fun openResponseBody(response: Response): ResponseBody

    /**
     * Marks the connection so later exchanges are not placed on it.
     */
    fun noNewExchangesOnConnection()
}
