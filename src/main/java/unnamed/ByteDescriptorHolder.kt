package unnamed

import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.SerialDescriptor

/**
 * Holds the one shared kotlin.Byte descriptor.
 */
object ByteDescriptorHolder {
    /**
     * A single instance, so every user of this holder shares the same descriptor.
     */
    val descriptor: SerialDescriptor = PrimitiveDescriptorBase("kotlin.Byte", PrimitiveKind.BYTE)
}
