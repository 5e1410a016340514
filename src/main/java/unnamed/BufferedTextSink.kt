/*
 * Declares a sink that is both a DataSink and a WritableByteChannel. It exposes its buffer and
 * writes raw bytes, integers, text, byte strings and decimal numbers.
 */
package unnamed

import java.nio.channels.WritableByteChannel
import okio.ByteString

interface BufferedTextSink: DataSink, WritableByteChannel {

    val buffer: BufferView

    /**
     * Each write returns the sink, so calls can be chained.
     */
    fun write(source: ByteArray): BufferedTextSink
    fun write(source: ByteArray, offset: Int, byteCount: Int): BufferedTextSink

    fun writeInt(i: Int): BufferedTextSink
    fun writeShort(s: Int): BufferedTextSink
    fun writeByte(b: Int): BufferedTextSink

    fun writeText(text: String): BufferedTextSink
    fun writeByteString(byteString: ByteString): BufferedTextSink
    fun writeDecimalLong(value: Long): BufferedTextSink


    fun emitSegments(): BufferedTextSink

    override fun flush()
}
