/*
 * Adapts an InputStream to Source. Each read copies at most the free space of the sink's tail
 * segment and then advances that segment's limit and the sink's size.
 */
package unnamed

import java.io.IOException
import java.io.InputStream
import okio.Timeout

/** A source which reads from an `InputStream`. */
internal class StreamSource(
  private val input: InputStream,
  private val timeout: Timeout
) : Source {
  override fun read(sink: BufferView, byteCount: Long): Long {
    // A zero count returns before validation.
    if (byteCount == 0L) return 0
    require(byteCount >= 0L) { "byteCount < 0: $byteCount" }
    try {
      // The timeout is checked only before the read; a read that blocks is not interrupted.
      timeout.throwIfReached()
      val tail = sink.writableSegment(1)
      val maxToCopy = Math.min(byteCount, (Segment.SIZE - tail.limit).toLong()).toInt()
      val bytesRead = input.read(tail.data, tail.limit, maxToCopy)
      // At end of stream the sink stays unchanged.
      if (bytesRead == -1) return -1
      tail.limit += bytesRead
      sink.size += bytesRead.toLong()
      return bytesRead.toLong()
    }catch (e: AssertionError) {
      // Only this Android socket assertion becomes an IOException; every other AssertionError is
      // rethrown.
      if (e.isAndroidGetsocknameError) throw IOException(e)
      throw e
    }
  }

  override fun close() = input.close()

  override fun timeout(): Timeout = timeout

  override fun toString() = "source($input)"
}
