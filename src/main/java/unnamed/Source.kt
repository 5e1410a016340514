package unnamed

import java.io.Closeable
import okio.Timeout

/**
 * Supplies bytes: read moves up to byteCount of them into sink and returns how many it moved, or
 * -1 once the source is exhausted.
 */
interface Source : Closeable {
    /**
     * A read may move fewer bytes than byteCount, so only -1 marks the end of the source.
     */
    fun read(sink: BufferView, byteCount: Long): Long

    fun timeout(): Timeout
}
