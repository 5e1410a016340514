package dralalio.launcher.backend.model.common

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Casts a vote for one option of a post; answered by a [VoteResponse].
 */
@Serializable
@SerialName("vote")
data class VoteRequest(
    val id: Int,
    val option: Int
) : WebSocketRequest()
