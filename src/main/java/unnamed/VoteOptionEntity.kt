/*
 * Data holder of two ids and a string; equality compares all three.
 */
package unnamed

data class VoteOptionEntity(
        val id: Int,
        val postId: Int,
        val data: String
)
