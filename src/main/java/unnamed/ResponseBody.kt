/*
 * Defines a response body as a content type, a length and a buffered source. string() decodes the
 * whole source, and close() shuts it quietly. The companion builds a body from a byte array by
 * copying it into a BufferView, or wraps any existing source with a given type and length.
 */
package unnamed

import java.io.Closeable
import java.nio.charset.Charset
import okhttp3.MediaType

/** A response body read from a buffered source. */
abstract class ResponseBody : Closeable {
    abstract fun getContentType(): MediaType?

    abstract fun getContentLength(): Long

    abstract fun getSource(): BufferedSource

    override fun close() = Util.closeQuietly(getSource())

    private fun responseCharset(): Charset {
        // This falls back to UTF-8 both when there is no media type and when the type names no
        // charset.
        return getContentType()?.charset(Charsets.UTF_8) ?: Charsets.UTF_8
    }

    @Suppress("BlockingMethodInNonBlockingContext")
    fun string(): String {
        // A byte order mark in the data can override the charset from the header, and use() closes
        // the source even if reading throws.
        return getSource().use { it.readString(Util.bomAwareCharset(it, responseCharset())) }
    }

    companion object {
        /** Uses this byte array as the response body. */
        fun ByteArray.toResponseBody(contentType: MediaType? = null): ResponseBody {
            val body = BufferView()
            body.write(this)
            // The length is the array size, so a 3-byte array gives a content length of 3.
            return body.asResponseBody(contentType, size.toLong())
        }

        fun BufferedSource.asResponseBody(contentType: MediaType?, contentLength: Long): ResponseBody {
            return object : ResponseBody() {
                override fun getContentType() = contentType

                override fun getContentLength() = contentLength

                override fun getSource() = this@asResponseBody
            }
        }
    }

}
