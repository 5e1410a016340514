/*
 * A singleton descriptor that describes kotlin.Unit as an OBJECT structure kind.
 */
package unnamed

object UnitSerializer : PrimitiveDescriptorBase("kotlin.Unit", kotlinx.serialization.descriptors.StructureKind.OBJECT)
