/*
 * Key for one scrollbar section: a type code, a display label and a sub-index. Only type and
 * sub-index take part in ordering, equals and hashCode, so sections that differ only in label
 * count as the same. The factories build either a section with a shrunken text label or a
 * character section whose sub-index is its code point, so character sections sort by code point.
 */
package dralalio.launcher.scrollbar

import android.graphics.drawable.Drawable
import android.text.SpannableStringBuilder
import android.text.style.RelativeSizeSpan

class ScrollSection(
    private val type: Int,
    private val label: CharSequence = "",
    private val subIndex: Int = 0
) : Comparable<ScrollSection> {
    companion object {
        private const val TYPE_CHAR = 3

        /**
         * Wraps the whole string in a span at 80% text size; sub-index is 0, so all sections made
         * this way with one type are equal.
         */
        fun fromString(type: Int, string: String): ScrollSection {
            val ssb = SpannableStringBuilder()
            ssb.append(
                string,
                RelativeSizeSpan(0.8f),
                0
            )
            return ScrollSection(type, ssb, 0)
        }

        fun fromChar(str: CharSequence): ScrollSection {
            // The string must not be empty; reading the full code point keeps a surrogate pair
            // together as one label, while a BMP character keeps just its first char.
            val codePointAt = Character.codePointAt(str, 0)
            return ScrollSection(
                TYPE_CHAR,
                if (Character.isBmpCodePoint(codePointAt))
                    str[0].toString()
                else String(Character.toChars(codePointAt)),
                codePointAt
            )
        }
    }


    override fun compareTo(other: ScrollSection): Int {
        // Orders by type first, then sub-index; e.g. 'A' (65) against 'B' (66) of the same type
        // gives -1.
        var comparison = type - other.type
        if (comparison == 0)
            comparison = subIndex - other.subIndex
        return comparison
    }

    fun getSectionDrawable(scrollManager: ScrollManager): Drawable =
        scrollManager.getSectionDrawable(type)

    fun getLabel() = label
    fun getSubIndex() = subIndex
    fun getType() = type

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ScrollSection) return false

        if (type != other.type) return false
        if (subIndex != other.subIndex) return false

        return true
    }

    override fun hashCode(): Int {
        var result = type
        result = 31 * result + subIndex
        return result
    }

    /**
     * Character sections print their label, all other types only their type code.
     */
    override fun toString(): String {
        return if (type == TYPE_CHAR)
            "char section: $label"
        else "section type: $type"
    }
}
