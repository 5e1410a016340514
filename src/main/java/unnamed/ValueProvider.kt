/*
 * Exposes a coroutine context plus an untyped value setter.
 */
package unnamed

interface ValueProvider<T> {
    val source: kotlin.coroutines.CoroutineContext
    fun setValue(value: Any?)
}
