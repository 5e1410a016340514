package unnamed

/**
 * Sets pass through unchanged. An ArrayList over two elements, or any non-collection, goes to toHashSet
 * unless source is a collection under two elements.
 */
fun <T> Iterable<T>.convertToSetForSetOperationWith(source: Iterable<T>): Collection<T> =
        when (this) {
            is Set -> this
            is Collection -> if (source is Collection && source.size < 2) this else { if (isLargeArrayList<T>(this)) toHashSet() else this }
            else -> toHashSet()
        }

private fun <T> isLargeArrayList(collection: Collection<T>): Boolean {
    return collection is ArrayList<T> && collection.size > 2
}

fun <T> Iterable<T>.collectionSizeOrDefault(default: Int): Int = if (this is Collection<*>) this.size else default
