/*
 * Returns an iterator over the given array, first element first.
 */
package unnamed

fun <T> iteratorOf(array: Array<T>): Iterator<T> = ArrayIterator(array)
