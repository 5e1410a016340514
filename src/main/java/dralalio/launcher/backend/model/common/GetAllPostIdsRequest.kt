/*
 * Serializable WebSocketRequest named "get_post_ids" that carries a single lastSync Long value.
 */
package dralalio.launcher.backend.model.common

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("get_post_ids")
data class GetAllPostIdsRequest(
    val lastSync: Long
) : WebSocketRequest()
