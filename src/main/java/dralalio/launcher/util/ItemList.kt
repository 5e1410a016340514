/*
 * Keeps insertion order while rejecting duplicates through a linear contains check on every add,
 * so each insert costs O(n). Positional bulk insert, replaceAll and set throw
 * UnsupportedOperationException.
 */
package dralalio.launcher.util

import java.util.function.UnaryOperator

// An ArrayList that ignores elements it already contains.
class ItemList<E> : ArrayList<E> {

    constructor() : super()
    constructor(capacity: Int) : super(capacity)

    override val size: Int
        get() {
            return super.size
        }

    /**
     * Inserting a present element at an index silently does nothing, unlike ArrayList.
     */
    override fun add(index: Int, element: E) {
        if (!this.contains(element)) {
            super.add(index, element)
        }
    }

    override fun add(element: E): Boolean {
        return if (this.contains(element)) {
            false
        } else {
            super.add(element)
        }
    }

    override fun addAll(index: Int, elements: Collection<E>): Boolean {
        throw UnsupportedOperationException()
    }

    /**
     * Returns true if any element was new; repeats within the input are dropped too, since each
     * add sees the earlier ones.
     */
    override fun addAll(elements: Collection<E>): Boolean {
        var anyChanged = false
        for (element in elements) {
            if (add(element)) {
                anyChanged = true
            }
        }
        return anyChanged
    }

    override fun removeAt(index: Int): E {
        return super.removeAt(index)
    }

    override fun replaceAll(operator: UnaryOperator<E>) {
        throw UnsupportedOperationException()
    }

    override operator fun set(index: Int, element: E): E {
        throw UnsupportedOperationException()
    }

}
