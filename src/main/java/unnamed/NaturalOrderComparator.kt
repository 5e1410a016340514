/*
 * Orders values by their own compareTo; reversed() returns the shared ReverseComparator singleton
 * rather than a new wrapper.
 */
package unnamed

internal object NaturalOrderComparator : Comparator<Comparable<Any>> {
    override fun compare(a: Comparable<Any>, b: Comparable<Any>): Int = a.compareTo(b)
    @Suppress("UNCHECKED_CAST")
    override fun reversed(): Comparator<Comparable<Any>> = ReverseComparator as Comparator<Comparable<Any>>
}
