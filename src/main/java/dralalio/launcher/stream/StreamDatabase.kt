package dralalio.launcher.stream

import androidx.lifecycle.MutableLiveData

/**
 * The posts the stream shows, newest first, one per post id; [posts] publishes every change.
 * Used on the main thread.
 */
class StreamDatabase(val model: StreamModel) {
    val posts = MutableLiveData<List<StreamPost>>(emptyList())
    private val items = ArrayList<StreamPost>()
    private val dao = Dao()

    fun dao() = dao

    fun notifyChanged(position: Int) {
        // A negative position, as Dao.update returns for a post not held, publishes nothing.
        if (position >= 0) posts.value = items.toList()
    }

    inner class Dao {
        /** Adds the post, or replaces the one with the same id. */
        fun insert(post: StreamPost) {
            // Removing before adding keeps one entry per id.
            items.removeAll { it.postId == post.postId }
            items.add(post)
            // The sort is stable, so a replaced post goes after others with the same timestamp.
            items.sortByDescending { it.timestamp }
            // A copy is published, so observers never see the list change under them.
            posts.value = items.toList()
        }

        /** Replaces the post with the same id and returns its position, or -1 when it is not held. */
        fun update(post: StreamPost): Int {
            val position = items.indexOfFirst { it.postId == post.postId }
            // No re-sort here, so a changed timestamp only moves the post at the next insert.
            if (position >= 0) items[position] = post
            return position
        }
    }
}
