/*
 * Wraps a locked value and renders it as Empty[value] in toString.
 */
package unnamed

internal class EmptyState(
    @JvmField val locked: Any
) {
    override fun toString(): String = "Empty[$locked]"
}
