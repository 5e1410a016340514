package dralalio.launcher.backend.model.common

import kotlinx.serialization.Serializable

/**
 * A request sent over the stream WebSocket; each subclass is tagged by its serial name.
 */
@Serializable
abstract class WebSocketRequest
