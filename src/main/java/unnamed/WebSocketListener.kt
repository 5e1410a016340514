package unnamed

abstract class WebSocketListener {
    abstract fun onClosing(webSocket: WebSocket, code: Int, reason: String)
    abstract fun onMessage(webSocket: WebSocket, text: String)
    abstract fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?)

    /**
     * Binary messages are ignored unless overridden; only text messages must be handled.
     */
    open fun onMessage(webSocket: WebSocket, bytes: ByteStringValue) {
    }

    abstract fun onOpen(webSocket: WebSocket, response: Response)

    /**
     * Default does nothing, so subclasses override only when they need the close notification.
     */
    open fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
    }

}
