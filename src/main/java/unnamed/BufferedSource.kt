package unnamed

import java.io.EOFException
import java.nio.channels.ReadableByteChannel
import java.nio.charset.Charset
import okio.ByteString
import okio.Options

/**
 * Reads marked with EOFException throw when the source ends before the requested bytes are
 * available; require checks that byteCount bytes can be read.
 */
interface BufferedSource : Source, ReadableByteChannel {
    fun buffer(): BufferView

    fun exhausted(): Boolean

    /**
     * Parses ASCII decimal digits with an optional leading minus.
     */
    fun readNumber(): Long

    /**
     * Consumes nothing; it only fails early with EOFException.
     */
    @Throws(EOFException::class)
    fun require(byteCount: Long)

    fun readString(charset: Charset): String

    fun readByte(): Byte

    fun readShort(): Short

    fun readInt(): Int

    fun readLong(): Long

    @Throws(EOFException::class)
    fun readUtf8(byteCount: Long): String

    @Throws(EOFException::class)
    fun readUtf8Line(): String

    @Throws(EOFException::class)
    fun readFully(sink: ByteArray)

    @Throws(EOFException::class)
    fun readTo(sink: BufferView, byteCount: Long)

    fun select(options: Options): Int

    fun readByteArray(byteCount: Long): ByteArray

    /**
     * Returns the bytes without consuming them.
     */
    fun peek(byteCount: Long): ByteString

    fun skip(byteCount: Long)
}
