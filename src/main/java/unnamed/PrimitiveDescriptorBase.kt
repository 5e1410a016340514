package unnamed

import kotlinx.serialization.SealedSerializationApi
import kotlinx.serialization.descriptors.SerialKind
import kotlinx.serialization.descriptors.SerialDescriptor

/**
 * Descriptor of a primitive type (or of Unit, an object): a serial name and a kind, with no
 * elements.
 */
@OptIn(SealedSerializationApi::class)
open class PrimitiveDescriptorBase(override val serialName: String, override val kind: SerialKind) : SerialDescriptor {
    /**
     * No elements, so every per-element query below throws instead of answering.
     */
    override val elementsCount: Int get() = 0

    override fun getElementName(index: Int): String = error()
    override fun getElementIndex(name: String): Int = error()
    override fun isElementOptional(index: Int): Boolean = error()
    override fun getElementDescriptor(index: Int): SerialDescriptor = error()
    override fun getElementAnnotations(index: Int): List<Annotation> = error()

    override fun toString(): String = "PrimitiveDescriptor($serialName)"

    /**
     * Returning Nothing lets one helper fit every return type above.
     */
    private fun error(): Nothing = throw IllegalStateException("Primitive descriptor does not have elements")
}
