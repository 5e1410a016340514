package unnamed

import kotlinx.serialization.KSerializer
import kotlinx.serialization.encoding.CompositeDecoder

/**
 * Base for collection serializers: a Builder is filled element by element and gives the
 * Collection; the collection is walked through its size and iterator.
 */
abstract class AbstractSerializer<Element, Collection, Builder> : KSerializer<Collection> {
    abstract val childSerializers: Array<KSerializer<*>>

    protected abstract fun Collection.collectionSize(): Int
    protected abstract fun Collection.collectionIterator(): Iterator<Element>

    /**
     * Elements go into the builder, not the collection; checkIndex defaults to true, so a caller
     * skips the check only by passing false.
     */
    protected abstract fun readElement(decoder: CompositeDecoder, index: Int, builder: Builder, checkIndex: Boolean = true)
    protected abstract fun readAll(decoder: CompositeDecoder, builder: Builder, index: Int, size: Int)
}
