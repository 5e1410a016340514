package unnamed

import kotlinx.serialization.SerializationException

/**
 * Thrown while decoding JSON; here for a key that the descriptor does not declare, at the given
 * offset (-1 when unknown).
 */
class JsonDecodingException(offset: Int, key: String) :
    SerializationException("Unexpected JSON key '$key'" + if (offset >= 0) " at offset $offset" else "")
