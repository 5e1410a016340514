package unnamed

import kotlinx.serialization.PrimitiveKind

/**
 * Descriptor for primitive [Long] type
 */
object LongSerializer: PrimitiveDescriptorBase(
        "kotlin.Long", PrimitiveKind.LONG
)
