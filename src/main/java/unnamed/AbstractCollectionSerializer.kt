/*
 * Base serializer for list-like collections whose elements all share one element serializer.
 * serialize takes the collection's size and iterator, opens a collection of that size and writes
 * each element at its index. Decoding goes through readAll or readElement, which decode each
 * element with that same serializer and pass it to the subclass's insertElement on the builder.
 */
package unnamed

import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.KSerializer
import kotlinx.serialization.encoding.CompositeDecoder

sealed class AbstractCollectionSerializer<Element, Collection, Builder>(
    private val elementSerializer: KSerializer<Element>
) : AbstractSerializer<Element, Collection, Builder>() {
    final override val childSerializers: Array<KSerializer<*>> = arrayOf(elementSerializer)

    abstract fun Builder.insertElement(index: Int, element: Element)

    protected override fun readElement(
        decoder: CompositeDecoder,
        index: Int,
        builder: Builder,
        checkIndex: Boolean
    ) {
        builder.insertElement(index, decoder.decodeSerializableElement(descriptor, index, elementSerializer))
    }

    protected final override fun readAll(
        decoder: CompositeDecoder,
        builder: Builder,
        index: Int,
        size: Int
    ) {
        require(size >= 0) { "Size must be known in advance when using READ_ALL" }
        // Reading starts at the given index, so index 2 and size 3 read elements 2, 3 and 4; size
        // 0 gives the empty range 0..-1 and reads nothing.
        for (i in 0..size - 1) {
            readElement(decoder, index + i, builder, false)
        }

    }

    public override abstract val descriptor: ListLikeDescriptor

    public override fun serialize(encoder: Encoder, obj: Collection) {
        val size = obj.collectionSize()
        val composite = encoder.beginCollection(descriptor, size)
        val iterator = obj.collectionIterator()
        // Exactly size elements are pulled from the iterator, one for each index from 0 to size -
        // 1.
        for (index in 0..size - 1) {
            composite.encodeSerializableElement(descriptor, index, elementSerializer, iterator.next())
        }

        composite.endStructure(descriptor)
    }

}
