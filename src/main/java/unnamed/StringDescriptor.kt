package unnamed

import kotlinx.serialization.descriptors.PrimitiveKind

/**
 * Descriptor for kotlin.String, reported as PrimitiveKind.STRING.
 */
object StringDescriptor : PrimitiveDescriptorBase("kotlin.String", PrimitiveKind.STRING)
