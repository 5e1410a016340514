/*
 * Narrows OkHttp's WebSocket listener so subclasses must handle open, text messages, closing and
 * failure. Binary messages and the closed event do nothing by default.
 */
package unnamed

import okhttp3.Response
import okhttp3.WebSocket
import okio.ByteString

abstract class WebSocketListener : okhttp3.WebSocketListener() {
    abstract override fun onClosing(webSocket: WebSocket, code: Int, reason: String)
    abstract override fun onMessage(webSocket: WebSocket, text: String)
    abstract override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?)

    override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
    }

    abstract override fun onOpen(webSocket: WebSocket, response: Response)

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
    }

}
