package unnamed

import kotlinx.serialization.Decoder
import kotlinx.serialization.Encoder
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialDescriptor

object StringSerializer2 : KSerializer<String> {
    override fun deserialize(decoder: Decoder): String {
        return decoder.n()
    }

    override val descriptor: SerialDescriptor = StringDescriptor

    /**
     * Patching keeps the KSerializer default. Strings are written with encodeString and read
     * through decoder.n.
     */
    override fun patch(decoder: Decoder, old: String): String { return super.patch(decoder, old) }

    override fun serialize(encoder: Encoder, obj: String) {
        encoder.encodeString(obj)
    }
}
