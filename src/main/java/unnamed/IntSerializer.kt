/*
 * A singleton descriptor that describes kotlin.Int as the primitive INT kind.
 */
package unnamed

object IntSerializer : PrimitiveDescriptorBase("kotlin.Int", kotlinx.serialization.descriptors.PrimitiveKind.INT)
