/*
 * Returns an empty read-only list of whatever element type the caller asks for.
 */
package unnamed

object CollectionUtils {
    fun <T> empty(): List<T> = emptyList()
}
