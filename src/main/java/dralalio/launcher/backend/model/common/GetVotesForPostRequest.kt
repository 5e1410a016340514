package dralalio.launcher.backend.model.common

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Request to retrieve all votes for a given post.
 *
 * @param id Identifier of the post for which to retrieve voting info.
 */
@Serializable
@SerialName("get_votes")
data class GetVotesForPostRequest(
        val id: Int
) : WebSocketRequest()
