/*
 * Abstract base for an action that may suspend while handling one value.
 */
package unnamed

abstract class CoroutineAction<T> {
    abstract suspend fun perform(value: T)
}
