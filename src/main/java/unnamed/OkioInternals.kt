package unnamed

/**
 * Decodes these bytes as UTF-8.
 */
internal fun ByteArray.toUtf8String(): String = String(this, Charsets.UTF_8)

/**
 * Throws when offset and byteCount do not fit in size.
 */
internal fun checkOffsetAndCount(size: Long, offset: Long, byteCount: Long) {
    // A negative offset or byteCount sets the sign bit of the or; size - offset < byteCount avoids
    // overflowing offset + byteCount. Example: size 10, offset 8, byteCount 3 throws.
    if (offset or byteCount < 0 || offset > size || size - offset < byteCount) {
        throw ArrayIndexOutOfBoundsException("size=$size offset=$offset byteCount=$byteCount")
    }
}

/**
 * True for the AssertionError that some Android versions throw from getsockname on a closed
 * socket.
 */
internal val AssertionError.isAndroidGetsocknameError: Boolean
    get() = cause != null && message?.contains("getsockname failed") == true
