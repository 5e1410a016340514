/*
 * Orders comparables from largest to smallest by swapping the arguments to compareTo; reversing it
 * gives NaturalOrderComparator.
 */
package unnamed

import java.util.Comparator

internal object ReverseComparator : Comparator<Comparable<Any>> {
    override fun compare(a: Comparable<Any>, b: Comparable<Any>): Int {
        return b.compareTo(a)
    }

    /**
     * Reversing the reverse order gives NaturalOrderComparator.
     */
    override fun reversed(): Comparator<Comparable<Any>> = NaturalOrderComparator
}
