package unnamed

import java.util.concurrent.ConcurrentLinkedQueue

/**
 * Thread-safe first-in first-out queue of tasks. singleConsumer tells whether only one thread
 * takes tasks out.
 */
open class LockFreeTaskQueue<E : Any>(val singleConsumer: Boolean) {
    private val queue = ConcurrentLinkedQueue<E>()

    /**
     * ConcurrentLinkedQueue.size walks the whole queue: O(n), and only a snapshot.
     */
    val size: Int get() = queue.size

    fun addLast(element: E): Boolean = queue.add(element)

    fun removeFirstOrNull(): E? = queue.poll()

    /**
     * Removes and returns the first element when predicate accepts it, otherwise null.
     */
    fun removeFirstOrNullIf(predicate: (E) -> Boolean): E? {
        val first = queue.peek() ?: return null
        // Another consumer may take first between peek and remove; remove then fails and null is
        // returned.
        return if (predicate(first) && queue.remove(first)) first else null
    }
}
