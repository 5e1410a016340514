/*
 * Abstract storage contract for feed data: posts are inserted, fetched or deleted by id, while
 * vote options are read up to a limit and updated.
 */
package unnamed

abstract class FeedDao {
    abstract fun insertEntry(entry: PostEntity)

    abstract fun deleteItemsByIds(ids: List<Int>)

    abstract fun getFeedItems(limit: Int): List<VoteOptionEntity>

    abstract fun getItemsByIds(ids: List<Int>): List<PostEntity>

    abstract fun updateItems(items: List<VoteOptionEntity>)
}
