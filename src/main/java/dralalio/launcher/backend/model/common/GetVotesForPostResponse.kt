package dralalio.launcher.backend.model.common

import android.util.SparseIntArray
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Response containing vote data for a given post.
 *
 * @param status Status of the call.
 * @param id Identifier of the post for which the votes apply.
 * @param voteData Vote data.
 */
@Serializable
@SerialName("get_votes")
data class GetVotesForPostResponse(
        override val status: Int,
        val id: Int,
        @Serializable(with = SparseIntArraySerializer::class)
        val voteData: SparseIntArray
) : WebSocketResponse()
