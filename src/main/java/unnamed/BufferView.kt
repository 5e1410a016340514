package unnamed

import java.io.EOFException
import java.nio.ByteBuffer
import java.nio.charset.Charset
import okio.ByteString
import okio.ByteString.Companion.toByteString
import okio.Options
import okio.Timeout

/**
 * Bytes held in memory in a chain of segments: written at the tail and read from the head.
 */
class BufferView : BufferedSource {
    /**
     * Segments form a circular list, so head.prev is the tail; size counts the unread bytes across
     * all of them.
     */
    var head: Segment? = null
    var size: Long = 0L

    /**
     * Returns the tail segment with room for at least minimumCapacity more bytes, adding a new
     * tail when there is none.
     */
    fun writableSegment(minimumCapacity: Int): Segment {
        // No more than one segment can fit, hence the 1..SIZE range.
        require(minimumCapacity in 1..Segment.SIZE) { "unexpected capacity" }
        val first = head
        if (first == null) {
            val result = SegmentPool.take()
            // A lone segment links to itself, which keeps the list circular.
            result.next = result
            result.prev = result
            head = result
            return result
        }
        val tail = first.prev!!
        // With tail.limit at SIZE - 100, asking for 200 pushes a new tail, while asking for 50
        // reuses this one.
        return if (tail.limit + minimumCapacity > Segment.SIZE) tail.push(SegmentPool.take()) else tail
    }

    fun write(source: ByteArray): BufferView {
        var offset = 0
        while (offset < source.size) {
            // Asking for 1 byte fills each tail to its end before a new segment is taken.
            val tail = writableSegment(1)
            val toCopy = minOf(source.size - offset, Segment.SIZE - tail.limit)
            source.copyInto(tail.data, tail.limit, offset, offset + toCopy)
            offset += toCopy
            tail.limit += toCopy
        }
        // size is raised once, after all the bytes are in segments.
        size += source.size
        return this
    }

    /**
     * The byte at index, counted from the head, without consuming it.
     */
    operator fun get(index: Long): Byte {
        // Needs a non-empty buffer and an index below size.
        var segment = head!!
        var offset = index
        // Skips whole segments: with 5 and 7 readable bytes, index 6 is byte 1 of the second
        // segment.
        while (offset >= segment.limit - segment.pos) {
            offset -= segment.limit - segment.pos
            segment = segment.next!!
        }
        return segment.data[(segment.pos + offset).toInt()]
    }

    override fun buffer(): BufferView = this

    override fun exhausted(): Boolean = size == 0L

    override fun require(byteCount: Long) {
        if (size < byteCount) throw EOFException()
    }

    override fun readByte(): Byte {
        if (size == 0L) throw EOFException()
        val segment = head!!
        val b = segment.data[segment.pos++]
        size--
        if (segment.pos == segment.limit) {
            head = segment.pop()
            SegmentPool.recycle(segment)
        }
        return b
    }

    override fun readByteArray(byteCount: Long): ByteArray {
        // Checking first makes a short buffer throw EOFException before any byte is consumed.
        require(byteCount)
        return ByteArray(byteCount.toInt()) { readByte() }
    }

    /**
     * Big-endian: bytes 0x12, 0x34 give 0x1234.
     */
    override fun readShort(): Short = (((readByte().toInt() and 0xff) shl 8) or (readByte().toInt() and 0xff)).toShort()

    /**
     * Two big-endian shorts, high first; the mask keeps the low short's sign bits out of the high
     * half.
     */
    override fun readInt(): Int = ((readShort().toInt() and 0xffff) shl 16) or (readShort().toInt() and 0xffff)

    override fun readLong(): Long = ((readInt().toLong() and 0xffffffffL) shl 32) or (readInt().toLong() and 0xffffffffL)

    /**
     * Reads a decimal number, with an optional leading '-', up to the first byte that is not a
     * digit.
     */
    override fun readNumber(): Long {
        require(1)
        // Only a leading '-' is taken as a sign; a '+' ends the number with no digits.
        val negative = this[0] == '-'.code.toByte()
        if (negative) readByte()
        var value = 0L
        var digits = 0
        // Stops at the first non-digit or at the end of the buffer, leaving that byte unread:
        // "-42x" gives -42 and leaves "x".
        while (size > 0 && this[0] in '0'.code.toByte()..'9'.code.toByte()) {
            value = value * 10 + (readByte() - '0'.code.toByte())
            digits++
        }
        // A lone '-' also ends here, with the '-' already consumed.
        if (digits == 0) throw NumberFormatException("Expected a digit")
        return if (negative) -value else value
    }

    /**
     * Consumes the whole buffer.
     */
    override fun readString(charset: Charset): String = String(readByteArray(size), charset)

    override fun readUtf8(byteCount: Long): String = readByteArray(byteCount).toUtf8String()

    /**
     * Reads up to the next line feed, which is consumed but not returned, nor a carriage return
     * before it.
     */
    override fun readUtf8Line(): String {
        var newline = 0L
        // Scans without consuming, so with no line feed nothing is read before the throw.
        while (newline < size && this[newline] != '\n'.code.toByte()) newline++
        if (newline == size) throw EOFException("no newline in $size bytes")
        val line = readUtf8(newline)
        readByte()
        // For "ab\r\n" the line feed is at 3: readUtf8 returns "ab\r", the line feed is consumed,
        // and "ab" is returned.
        return line.removeSuffix("\r")
    }

    override fun readFully(sink: ByteArray) {
        readByteArray(sink.size.toLong()).copyInto(sink)
    }

    override fun readTo(sink: BufferView, byteCount: Long) {
        sink.write(readByteArray(byteCount))
    }

    /**
     * Consumes the first option that the buffer starts with and returns its index, or -1 when
     * none matches.
     */
    override fun select(options: Options): Int {
        // Options are tried in order, so an earlier option wins over a later one with the same
        // start; an option longer than the buffer never matches.
        val index = options.indexOfFirst { option -> option.size <= size && (0 until option.size).all { this[it.toLong()] == option[it] } }
        if (index >= 0) skip(options[index].size.toLong())
        return index
    }

    override fun peek(byteCount: Long): ByteString {
        require(byteCount)
        // Copies the bytes without consuming them.
        return ByteArray(byteCount.toInt()) { this[it.toLong()] }.toByteString()
    }

    override fun skip(byteCount: Long) {
        require(byteCount)
        // Bytes are dropped one at a time, so segments go back to the pool as they empty.
        for (i in 0 until byteCount) readByte()
    }

    override fun read(sink: BufferView, byteCount: Long): Long {
        // -1 marks an empty source; otherwise at most byteCount bytes move, fewer when the buffer
        // holds less.
        if (size == 0L) return -1L
        val count = minOf(byteCount, size)
        sink.write(readByteArray(count))
        return count
    }

    override fun read(dst: ByteBuffer): Int {
        if (size == 0L) return -1
        // Bounded by both the room left in dst and the bytes held here.
        val count = minOf(dst.remaining().toLong(), size)
        dst.put(readByteArray(count))
        return count.toInt()
    }

    override fun timeout(): Timeout = Timeout.NONE

    override fun isOpen(): Boolean = true

    override fun close() {
    }
}
