/*
 * Value key made of an index and a column, compared by both fields, with a single-Int packed form
 * and an "index|column" text form.
 */
package dralalio.launcher.savesystem.sql

import dralalio.launcher.util.IdGenerator

class PageKey(val index: Int, val column: Int) {
    /**
     * Puts column in the bits from 16 up and adds index below it, e.g. index 5, column 2 gives 5 +
     * 131072 = 131077; index must stay below 65536 or it runs into the column bits.
     */
    fun toPacked() : Int {
        return index + (column shl 16)
    }
    override fun equals(other: Any?): Boolean {
        if(this === other) return true
        if(other !is PageKey) return false
        if(index != other.index) return false
        if(column != other.column) return false
        return true
    }

    override fun hashCode(): Int {
        var result = index
        result = IdGenerator.run { result + (column shl 12) }
        return result
    }

    override fun toString(): String = "$index|$column"
}
