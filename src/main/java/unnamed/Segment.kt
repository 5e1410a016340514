package unnamed

/**
 * A piece of a buffer: the bytes of data between pos and limit, linked in a circular list with
 * the segments before and after it.
 */
class Segment {
    val data = ByteArray(SIZE)
    var pos = 0
    var limit = 0
    var next: Segment? = null
    var prev: Segment? = null

    /**
     * Unlinks this segment and returns the one after it, or null when it was the only one.
     */
    fun pop(): Segment? {
        // A segment linked only to itself is the last one; null then means the list is empty.
        val result = if (next !== this) next else null
        // Needs a linked segment: in a circular list prev and next are never null.
        prev!!.next = next
        next!!.prev = prev
        next = null
        prev = null
        return result
    }

    /**
     * Links segment in after this one and returns it.
     */
    fun push(segment: Segment): Segment {
        segment.prev = this
        segment.next = next
        // This segment must already be linked, if only to itself; a fresh segment with a null next
        // throws here.
        next!!.prev = segment
        next = segment
        return segment
    }

    companion object {
        const val SIZE = 8192
    }
}
