package unnamed

import java.io.Closeable
import java.io.Flushable
import okio.Timeout

/**
 * Receives bytes: write moves byteCount bytes from the front of source into this sink.
 */
interface DataSink : Closeable, Flushable {
    fun write(source: BufferView, byteCount: Long)

    /**
     * The deadline applied to this sink's blocking operations.
     */
    fun timeout(): Timeout
}
