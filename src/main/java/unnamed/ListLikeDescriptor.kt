/*
 * Describes any list by a single element descriptor that every index shares. Element names are
 * decimal strings, so name and index convert both ways.
 */
package unnamed

import kotlinx.serialization.SealedSerializationApi
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.SerialKind
import kotlinx.serialization.descriptors.StructureKind

/**
 * Descriptor for list-like classes: one element descriptor, and element names that are the
 * decimal indices.
 */
@OptIn(SealedSerializationApi::class)
abstract class ListLikeDescriptor(val elementDescriptor: SerialDescriptor) : SerialDescriptor {
    override val kind: SerialKind get() = StructureKind.LIST
    /**
     * The count is 1 however long the list is, because every index shares the one element
     * descriptor.
     */
    override val elementsCount: Int = 1

    override fun getElementName(index: Int): String = index.toString()
    /**
     * "12" gives 12 and "-1" gives -1, while a name like "a" throws.
     */
    override fun getElementIndex(name: String): Int = name.toIntOrNull() ?: throw IllegalArgumentException("$name is not a valid list index")
    override fun isElementOptional(index: Int): Boolean = false
    override fun getElementAnnotations(index: Int): List<Annotation> = emptyList()
    override fun getElementDescriptor(index: Int): SerialDescriptor = elementDescriptor
}
