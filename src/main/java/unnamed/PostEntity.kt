package unnamed

/**
 * One row of the Post table.
 */
class PostEntity(
    val id: Int,
    val title: String,
    val type: String,
    val timestamp: Long,
    val imgUrl: String?,
    val content: String?,
    val flags: Int
)
