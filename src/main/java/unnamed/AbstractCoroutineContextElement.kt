/*
 * Gives a coroutine context element a fixed key and passes fold, get, minusKey and plus to the
 * default implementations in CoroutineContext.Element.
 */
package unnamed

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.CoroutineContext.Element

abstract class AbstractCoroutineContextElement(override val key: CoroutineContext.Key<*>) : CoroutineContext.Element {
  /**
   * Each super<Element> call picks the interface's default body.
   */
  override fun <R> fold(initial: R, operation: (R, Element) -> R) =
    super<Element>.fold(initial, operation)

  override operator fun <E : Element> get(key: CoroutineContext.Key<E>) =
    super<Element>.get(key)

  override fun minusKey(key: CoroutineContext.Key<*>) =
    super<Element>.minusKey(key)

  override operator fun plus(context: CoroutineContext) =
    super<Element>.plus(context)
}
