/*
 * Serial descriptor for Kotlin Double values, of primitive kind DOUBLE.
 */
package unnamed

import kotlinx.serialization.descriptors.PrimitiveKind

internal object DoubleDescriptor : PrimitiveDescriptorBase("kotlin.Double", PrimitiveKind.DOUBLE)
