/*
 * Writes buffered segments to an OutputStream. write drains byteCount bytes from the head of the
 * source's segment chain, shrinking source.size as it goes and recycling each segment once it is
 * empty.
 */
package unnamed

import java.io.OutputStream
import okio.Timeout
import unnamed.SegmentPool.recycle

internal class OkioSink(
        private val out: OutputStream,
        private val timeout: Timeout
) : DataSink {

    override fun write(source: BufferView, byteCount: Long) {
        checkOffsetAndCount(source.size, 0, byteCount)
        var remaining = byteCount
        while (remaining > 0) {
            timeout.throwIfReached()
            var segment = source.head!!
            // Each pass copies at most one segment's unread bytes, and the timeout is checked
            // before every pass; 10000 bytes from a head segment holding 8092 writes 8092, pops
            // that segment, then continues with the next.
            val toCopy = minOf(remaining, (segment.limit - segment.pos).toLong()).toInt()
            out.write(segment.data, segment.pos, toCopy)

            segment.pos += toCopy
            remaining -= toCopy.toLong()
            source.size -= toCopy.toLong()

            if (segment.pos == segment.limit) {
                source.head = segment.pop()
                recycle(segment)
            }
        }
    }

    override fun close() {
        out.close()
    }

    override fun timeout(): Timeout {
        return timeout
    }

    override fun flush() {
        out.flush()
    }

    override fun toString(): String {
        return "sink($out)"
    }
}
