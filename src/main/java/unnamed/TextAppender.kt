package unnamed

import java.io.IOException

internal open class TextAppender : TextAppenderBase() {

    public companion object {
        /**
         * Appends [element] to [appendable] using [transform] if given, otherwise as a char
         * sequence, a char or its string form.
         */
        @JvmStatic
        @Throws(IOException::class)
        public fun <T : Any?> appendElement(
            appendable: Appendable,
            element: T,
            transform: Mapper<in T, out CharSequence?>?
        ) {
            // The transformed result may be null; it is appended as Appendable does for a null
            // sequence.
            if (transform != null) {
                appendable.append(transform.map(element))
            } else {
                when (element) {
                    // The cast picks the CharSequence overload, whose null handling comes from the
                    // Appendable implementation.
                    null -> appendable.append(null as CharSequence?)
                    is CharSequence -> appendable.append(element)
                    is Char -> appendable.append(element)
                    else -> appendable.append(element.toString())
                }
            }
        }
    }
}
