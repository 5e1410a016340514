package dralalio.launcher.backend.model.common

import kotlinx.serialization.Serializable

/**
 * A response received over the stream WebSocket, tagged like its request; status is an HTTP-style
 * code (200 ok, 204 nothing new, 400 bad request).
 */
@Serializable
abstract class WebSocketResponse {
    /**
     * Abstract, so each tagged subclass declares status as its own serialized property.
     */
    abstract val status: Int
}
