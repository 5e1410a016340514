package unnamed

import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor

/**
 * Reports StringDescriptor, so formats treat the value as a primitive string.
 */
object StringSerializer : KSerializer<String> {
    override fun deserialize(decoder: Decoder): String {
        // Pairs with serialize: a string written with encodeString reads back unchanged.
        return decoder.decodeString()
    }

    override val descriptor: SerialDescriptor = StringDescriptor

    /**
     * Patching is not supported, as in the KSerializer default. Strings are written with encodeString and read
     * through decodeString.
     */
    fun patch(decoder: Decoder, old: String): String { throw UnsupportedOperationException("Not supported for ${descriptor.serialName}") }

    override fun serialize(encoder: Encoder, obj: String) {
        encoder.encodeString(obj)
    }
}
