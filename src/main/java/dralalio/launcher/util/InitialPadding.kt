/*
 * Immutable record of four padding values whose equality and hash cover all four sides; only the
 * bottom value has an accessor.
 */
package dralalio.launcher.util

class InitialPadding(private val left: Int, private val top: Int, private val right: Int, private val bottom: Int) {

    fun getBottom(): Int {
        return bottom
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is InitialPadding) return false

        if (left != other.left) return false
        if (top != other.top) return false
        if (right != other.right) return false
        if (bottom != other.bottom) return false

        return true
    }

    override fun hashCode(): Int {
        // Combines the sides in order with multiplier 31, so equal paddings produce equal hashes,
        // as equals requires.
        var result = left
        result = 31 * result + top
        result = 31 * result + right
        result = 31 * result + bottom
        return result
    }

    override fun toString(): String {
        return "InitialPadding(left=$left, top=$top, right=$right, bottom=$bottom)"
    }
}
