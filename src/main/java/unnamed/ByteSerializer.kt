/*
 * Serializes a single Byte by passing it straight to the encoder's and decoder's byte primitives,
 * reusing the descriptor held by ByteDescriptorHolder.
 */
package unnamed

import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor

object ByteSerializer : KSerializer<Byte> {
    override val descriptor: SerialDescriptor = ByteDescriptorHolder.descriptor

    override fun deserialize(decoder: Decoder) = decoder.decodeByte()

    override fun serialize(encoder: Encoder, obj: Byte) = encoder.encodeByte(obj)
}
