package dralalio.launcher.stream

import android.util.SparseIntArray
import dralalio.launcher.backend.model.common.Post
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import unnamed.PostEntity
import unnamed.VoteOptionEntity

/**
 * One post of the stream as shown: its text, time, vote options (id to label) and the votes each
 * option got.
 */
class StreamPost(
    val postId: Int,
    val title: String,
    val content: String?,
    val timestamp: Long,
    val options: List<Pair<Int, String>>
) {
    /**
     * It is not part of either constructor, so every post starts with no counts.
     */
    var votes = SparseIntArray()

    constructor(post: Post) : this(post.id, post.title, post.content, post.timestamp,
        post.voteOptions.orEmpty().map { it.id to label(it.value) })

    constructor(entity: PostEntity, votes: List<VoteOptionEntity>, json: Json) : this(entity.id, entity.title,
        entity.content, entity.timestamp, votes.map { it.id to label(json.parseToJsonElement(it.data)) })

    companion object {
        /** The post the launcher adds itself, with no id from the backend. */
        fun create(text: String, time: Long) = StreamPost(-1, text, null, time, emptyList())

        // A JSON string gives its text without quotes; numbers, booleans and null give their
        // literal; objects and arrays give their JSON text.
        private fun label(value: JsonElement) = (value as? JsonPrimitive)?.content ?: value.toString()
    }
}
