/*
 * Serializable WebSocketRequest named "get_post" that carries the Int id of one post.
 */
package dralalio.launcher.backend.model.common

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("get_post")
data class GetPostByIdRequest(
    val id: Int
) : WebSocketRequest()
