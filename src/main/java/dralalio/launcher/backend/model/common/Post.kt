package dralalio.launcher.backend.model.common

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * A post of the stream as the backend sends it; its vote options carry their value as JSON.
 */
@Serializable
data class Post(
    val id: Int,
    val title: String,
    val type: String,
    val timestamp: Long,
    val imgUrl: String? = null,
    val content: String? = null,
    val voteOptions: List<VoteOption>? = null
) {
    /**
     * Each option's value is kept as raw JSON, so an option may hold a string, a number or an
     * object.
     */
    @Serializable
    data class VoteOption(val id: Int, val value: JsonElement)
}
