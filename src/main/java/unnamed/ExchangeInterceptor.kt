package unnamed

import java.net.ProtocolException
import okhttp3.Response
import okhttp3.internal.EMPTY_RESPONSE
import okhttp3.internal.http.HttpMethod
import okio.buffer

/** Writes the request through the chain's exchange and reads the server's response. */
class ExchangeInterceptor(private val forWebSocket: Boolean) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        // The cast throws ClassCastException if this interceptor runs in any other chain type.
        val realChain = chain as RealInterceptorChain
        val exchange = realChain.exchange()
        val request = realChain.request()
        val requestBody = request.body
        // Taken before the headers are written, so the recorded send time covers the whole
        // request.
        val sentRequestMillis = System.currentTimeMillis()

        exchange.writeRequestHeaders(request)

        // exchange.responseHeadersStart() already runs on the 100-continue path. This flag keeps it from running a
        // second time below.
        var invokeStartEvent = true
        var responseBuilder: Response.Builder? = null
        if (HttpMethod.permitsRequestBody(request.method) && requestBody != null) {
            // If there's a "Expect: 100-continue" header on the request, wait for a "HTTP/1.1 100
            // Continue" response before transmitting the request body. If we don't get that, return
            // what we did get (such as a 4xx response) without ever transmitting the request body.
            if ("100-continue".equals(request.header("Expect"), ignoreCase = true)) {
                exchange.flushRequest()
                exchange.responseHeadersStart()
                responseBuilder = exchange.readResponseHeaders(expectContinue = true)
                invokeStartEvent = false
            }
            if (responseBuilder == null) {
                // A duplex body is written but not closed, so the application can keep writing to
                // it after the response arrives.
                if (requestBody.isDuplex()) {
                    // Prepare a duplex body so that the application can send a request body later.
                    exchange.flushRequest()
                    val bufferedRequestBody = exchange.createRequestBody(request, true).buffer()
                    requestBody.writeTo(bufferedRequestBody)
                } else {
                    // Write the request body if the "Expect: 100-continue" expectation was met.
                    val bufferedRequestBody = exchange.createRequestBody(request, false).buffer()
                    requestBody.writeTo(bufferedRequestBody)
                    bufferedRequestBody.close()
                }
            } else {
                exchange.noRequestBody()
                if (!exchange.connection!!.isMultiplexed) {
                    // The "Expect: 100-continue" expectation wasn't met; keep a non-multiplexed
                    // connection from being reused.
                    exchange.noNewExchangesOnConnection()
                }
            }
        } else {
            exchange.noRequestBody()
        }

        // Duplex requests skip exchange.finishRequest() here because their body is still open.
        if (requestBody == null || !requestBody.isDuplex()) {
            exchange.finishRequest()
        }
        if (invokeStartEvent) {
            exchange.responseHeadersStart()
        }
        if (responseBuilder == null) {
            // With expectContinue = false a null result is not expected; the !! throws if one
            // arrives.
            responseBuilder = exchange.readResponseHeaders(expectContinue = false)!!
        }

        var response = responseBuilder
                .request(request)
                .handshake(exchange.connection!!.handshake())
                .sentRequestAtMillis(sentRequestMillis)
                .receivedResponseAtMillis(System.currentTimeMillis())
                .build()
        var code = response.code
        // A 100 status can also arrive here without the 100-continue path. Its headers are
        // discarded and the next status is read.
        if (code == 100) {
            // Got a 100 Continue; read the actual response status again.
            responseBuilder = exchange.readResponseHeaders(expectContinue = false)!!

            response = responseBuilder
                    .request(request)
                    .handshake(exchange.connection!!.handshake())
                    .sentRequestAtMillis(sentRequestMillis)
                    .receivedResponseAtMillis(System.currentTimeMillis())
                    .build()
            code = response.code
        }

        exchange.responseHeadersEnd(response)

        response = if (forWebSocket && code == 101) {
            // Connection is upgrading; give the response an empty body.
            response.newBuilder()
                    .body(EMPTY_RESPONSE)
                    .build()
        } else {
            response.newBuilder()
                    .body(exchange.openResponseBody(response))
                    .build()
        }

        // Checked on both the request and the response; either one asking to close is enough.
        if ("close".equals(response.request.header("Connection"), ignoreCase = true) || "close".equals(response.header("Connection"), ignoreCase = true)) {
            exchange.noNewExchangesOnConnection()
        }

        // 204 and 205 must not carry a body. An unknown length (-1) passes; only a positive
        // declared length throws, after the body has been opened.
        if ((code == 204 || code == 205) && response.body?.contentLength() ?: -1L > 0L) {
            throw ProtocolException(
                    "HTTP $code had non-zero Content-Length: ${response.body?.contentLength()}")
        }

        return response
    }
}
