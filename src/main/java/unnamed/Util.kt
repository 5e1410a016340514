package unnamed

import java.io.Closeable
import java.nio.charset.Charset
import okio.ByteString.Companion.decodeHex
import okio.Options

/**
 * Helpers for reading response bodies.
 */
object Util {
    /**
     * The index of each entry must match the when branch in bomAwareCharset.
     */
    private val UNICODE_BOMS = Options.of(
        "efbbbf".decodeHex(), "feff".decodeHex(), "fffe".decodeHex(), "0000ffff".decodeHex(), "ffff0000".decodeHex()
    )

    /**
     * Closes closeable, ignoring any checked exception.
     */
    fun closeQuietly(closeable: Closeable) {
        try {
            closeable.close()
        } catch (e: RuntimeException) {
            // Unchecked exceptions still propagate; only checked ones, such as IOException, are
            // swallowed.
            throw e
        } catch (_: Exception) {
        }
    }

    /**
     * Consumes a byte order mark at the head of source and returns its charset, or default when
     * there is none.
     */
    fun bomAwareCharset(source: BufferedSource, default: Charset): Charset = when (source.select(UNICODE_BOMS)) {
        0 -> Charsets.UTF_8
        1 -> Charsets.UTF_16BE
        2 -> Charsets.UTF_16LE
        3 -> Charsets.UTF_32BE
        4 -> Charsets.UTF_32LE
        else -> default
    }
}
