package unnamed

import kotlinx.serialization.descriptors.PrimitiveKind

/**
 * Descriptor for primitive [Long] type
 */
object LongSerializer: PrimitiveDescriptorBase(
        "kotlin.Long", PrimitiveKind.LONG
)
