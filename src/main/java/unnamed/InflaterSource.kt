/*
 * Inflates deflate-compressed bytes from a buffered source straight into a sink buffer, one tail
 * segment at a time. refill hands the source's head segment array to the Inflater without copying,
 * and remainingBytes remembers how many bytes were handed over. releaseInflatedBytes later skips,
 * in the source, exactly the bytes the Inflater has consumed, keeping both in step. read loops
 * refill and inflate until it gets output, reaches end of stream, or fails. close ends the
 * Inflater and closes the source once.
 */
package unnamed

import java.io.EOFException
import java.io.IOException
import java.util.zip.DataFormatException
import java.util.zip.Inflater

class InflaterSource(private val source: BufferedSource, private val inflater: Inflater) : Source {

    /**
     * Bytes of the source head currently lent to the Inflater and not yet skipped from the source.
     */
    private var remainingBytes = 0

    private var closed = false

    private fun releaseInflatedBytes() {
        if (remainingBytes == 0) return
        // For example, lending 8000 bytes with 100 still unread by the Inflater skips 7900 and
        // leaves remainingBytes at 100.
        val toRelease = remainingBytes - inflater.remaining
        remainingBytes -= toRelease
        source.skip(toRelease.toLong())
    }

    // Feeds the inflater with the source's head segment; returns true if the source is exhausted
    @Throws(IOException::class)
    fun refill(): Boolean {
        // While the Inflater still holds input, nothing new is fed and the source counts as not
        // exhausted.
        if (!inflater.needsInput()) {
            return false
        }

        releaseInflatedBytes()
        // needsInput was true, so after the release the Inflater must hold no unread bytes;
        // anything else means the two have fallen out of step.
        if (inflater.remaining != 0) throw IllegalStateException("?")

        if (source.exhausted()) {
            return true
        }

        // exhausted() returned false, so the buffer holds at least one byte and has a head
        // segment.
        val head = source.buffer().head!!
        remainingBytes = head.limit - head.pos
        // The Inflater reads the segment's own array, so those bytes must stay in the source until
        // releaseInflatedBytes skips them.
        inflater.setInput(head.data, head.pos, remainingBytes)

        return false
    }

    @Throws(IOException::class)
    override fun read(sink: BufferView, byteCount: Long): Long {
        require(byteCount >= 0) { "byteCount < 0: $byteCount" }

        if (closed) {
            throw IllegalStateException("closed")
        }

        if (byteCount == 0L) {
            return 0
        }

        while (true) {
            val sourceExhausted = refill()

            try {
                val tail = sink.writableSegment(1)
                // Caps the request at the free space left in the tail segment: with 192 bytes free
                // and byteCount 1000, at most 192 are inflated.
                val maxToCopy = minOf(byteCount, (Segment.SIZE - tail.limit).toLong()).toInt()
                val bytesInflated = inflater.inflate(tail.data, tail.limit, maxToCopy)
                // Returns as soon as anything is produced, so one call may return fewer bytes than
                // byteCount.
                if (bytesInflated > 0) {
                    tail.limit += bytesInflated
                    sink.size += bytesInflated.toLong()
                    return bytesInflated.toLong()
                }
                // At end of stream (or when a dictionary is needed), consumed input is released
                // and an empty tail segment taken by writableSegment is handed back to the pool
                // before -1 is returned.
                if (inflater.finished() || inflater.needsDictionary()) {
                    releaseInflatedBytes()
                    if (tail.pos == tail.limit) {
                        sink.head = tail.pop()
                        SegmentPool.recycle(tail)
                    }
                    return -1L
                }
                // No output, stream not finished and no input left: the compressed data is
                // truncated.
                if (sourceExhausted) {
                    throw EOFException("source exhausted prematurely")
                }
            } catch (e: DataFormatException) {
                throw IOException(e)
            }

        }
    }

    override fun timeout() = source.timeout()

    @Throws(IOException::class)
    override fun close() {
        // A second close does nothing.
        if (closed) return

        inflater.end()
        closed = true
        source.close()
    }
}
