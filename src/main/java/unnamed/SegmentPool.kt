package unnamed

/**
 * Keeps a few unused segments so that buffers need not allocate new ones.
 */
object SegmentPool {
    private const val MAX_SEGMENTS = 8
    private val segments = ArrayDeque<Segment>()

    @Synchronized
    fun take(): Segment = segments.removeLastOrNull() ?: Segment()

    @Synchronized
    fun recycle(segment: Segment) {
        // Only the cursors are reset, so a reused segment reads as empty; the old bytes stay in
        // data.
        segment.pos = 0
        segment.limit = 0
        // Past 8 pooled segments, extra ones are left to the garbage collector.
        if (segments.size < MAX_SEGMENTS) segments.addLast(segment)
    }
}
