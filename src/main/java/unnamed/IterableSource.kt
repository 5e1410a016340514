/*
 * Anything with an operator iterator, so it can drive a for loop.
 */
package unnamed

internal interface IterableSource<T> {
    operator fun iterator(): Iterator<T>
}
