/*
 * Encodes bytes as padded Base64: each full 3-byte group becomes four alphabet characters, and a
 * trailing one or two bytes become two or three characters plus '=' padding.
 */
package unnamed

import okio.ByteString.Companion.encodeUtf8

private val BASE64_ALPHABET: ByteArray =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".encodeUtf8().toByteArray()

// URL-safe alphabet; built but not used in this file.
private val BASE64_URL_SAFE_ALPHABET: ByteArray =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".encodeUtf8().toByteArray()

/** Encodes these bytes as Base64 with the given 64-character alphabet, padding with '='. */
fun ByteArray.encodeBase64(map: ByteArray = BASE64_ALPHABET): String {
    // Output length rounds up to whole 4-character groups, e.g. 5 bytes give (5 + 2) / 3 * 4 = 8
    // characters.
    val out = ByteArray((size + 2) / 3 * 4)
    // end marks where complete 3-byte groups stop; for 5 bytes it is 3, leaving 2 tail bytes for
    // the when below.
    val end = size - size % 3
    var i = 0
    var index = 0
    while (i < end) {
        val b0 = this[i++].toInt()
        val b1 = this[i++].toInt()
        val b2 = this[i++].toInt()
        // Masking with 0xff undoes the sign extension from toInt(), so a byte of -1 is shifted as
        // 255.
        out[index++] = map[(b0 and 0xff) shr 2]
        out[index++] = map[((b0 and 0x03) shl 4) or ((b1 and 0xff) shr 4)]
        out[index++] = map[((b1 and 0x0f) shl 2) or ((b2 and 0xff) shr 6)]
        out[index++] = map[b2 and 0x3f]
    }
    // One leftover byte yields two characters and two '='; two leftover bytes yield three
    // characters and one '='.
    when (size - end) {
        1 -> {
            val b0 = this[i].toInt()
            out[index++] = map[(b0 and 0xff) shr 2]
            out[index++] = map[(b0 and 0x03) shl 4]
            out[index++] = 61.toByte() // '='
            out[index] = 61.toByte()
        }
        2 -> {
            val b0 = this[i].toInt()
            val b1 = this[i + 1].toInt()
            out[index++] = map[(b0 and 0xff) shr 2]
            out[index++] = map[((b0 and 0x03) shl 4) or ((b1 and 0xff) shr 4)]
            out[index++] = map[(b1 and 0x0f) shl 2]
            out[index] = 61.toByte()
        }
    }
    return out.toUtf8String()
}
