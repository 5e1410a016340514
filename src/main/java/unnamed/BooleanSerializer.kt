/*
 * Declares the Boolean serial descriptor, named kotlin.Boolean, of primitive kind BOOLEAN.
 */
package unnamed

import kotlinx.serialization.descriptors.PrimitiveKind

object BooleanSerializer : PrimitiveDescriptorBase("kotlin.Boolean", PrimitiveKind.BOOLEAN)
