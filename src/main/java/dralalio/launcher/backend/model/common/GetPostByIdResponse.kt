/*
 * WebSocketResponse named "get_post" with an overridden status and a Post that may be null.
 */
package dralalio.launcher.backend.model.common

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("get_post")
data class GetPostByIdResponse(
    override val status: Int,
    val data: Post?
) : WebSocketResponse()
