/*
 * Describes a map-shaped structure to kotlinx.serialization: element names are their decimal
 * indices, keys and values alternate by index parity, and two descriptors are equal when the
 * serial name and both component descriptors match.
 */
package unnamed

import kotlinx.serialization.SealedSerializationApi
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.SerialKind
import kotlinx.serialization.descriptors.StructureKind

/**
 * Descriptor for map-like classes: even element indices describe keys, odd ones values.
 */
@OptIn(SealedSerializationApi::class)
public abstract class CollectionLikeDescriptor(
    public override val serialName: String,
    private val keyDescriptor: SerialDescriptor,
    private val valueDescriptor: SerialDescriptor
) : SerialDescriptor {
    /**
     * Fixed at two, one key and one value, however many entries the map holds.
     */
    public override val elementsCount: Int = 2

    public override val kind: SerialKind
        get() = StructureKind.MAP

    /**
     * Parses the name back into an index, so "3" gives 3; a non-numeric name such as "key" throws
     * IllegalArgumentException.
     */
    public override fun getElementIndex(name: String): Int = name.toIntOrNull() ?: throw IllegalArgumentException("$name is not a valid map index")
    public override fun getElementName(index: Int): String = index.toString()
    /**
     * Indices 0, 2 and 4 resolve to the key descriptor; 1, 3 and 5 resolve to the value
     * descriptor.
     */
    public override fun getElementDescriptor(index: Int): SerialDescriptor = if (index % 2 == 0) keyDescriptor else valueDescriptor
    public override fun isElementOptional(index: Int): Boolean = false
    public override fun getElementAnnotations(index: Int): List<Annotation> = emptyList()

    public override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CollectionLikeDescriptor) return false
        if (serialName != other.serialName) return false
        if (keyDescriptor != other.keyDescriptor) return false
        return valueDescriptor == other.valueDescriptor
    }

    /**
     * Combines the same three fields that equals compares, so equal descriptors produce equal
     * hashes.
     */
    public override fun hashCode(): Int {
        var result = serialName.hashCode()
        result = 31 * result + keyDescriptor.hashCode()
        result = 31 * result + valueDescriptor.hashCode()
        return result
    }
}
