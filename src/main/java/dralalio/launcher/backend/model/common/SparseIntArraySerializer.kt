/*
 * Converts an Android SparseIntArray to and from a map-shaped structure with string keys and int
 * values, so the array is written as a JSON object. Serializing writes each pair as two
 * consecutive elements, the key and then the value. Deserializing reads the elements back in that
 * same order until the decoder reports no more elements.
 */
package dralalio.launcher.backend.model.common

import android.util.SparseIntArray
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object SparseIntArraySerializer : KSerializer<SparseIntArray> {
    private val stringSerializer = String.serializer()
    private val intSerializer = Int.serializer()

    // Keys are written as strings so the array maps onto a JSON object
    override val descriptor: SerialDescriptor = MapSerializer(stringSerializer, intSerializer).descriptor

    override fun serialize(encoder: Encoder, value: SparseIntArray) {
        // The collection size is the number of pairs, not the number of elements.
        val collector = encoder.beginCollection(descriptor, value.size())
        repeat(value.size()) { i ->
            collector.encodeSerializableElement(descriptor, 2 * i, stringSerializer, value.keyAt(i).toString())
            collector.encodeSerializableElement(descriptor, 2 * i + 1, intSerializer, value.valueAt(i))
        }
        collector.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): SparseIntArray {
        val result = SparseIntArray()
        with(decoder.beginStructure(descriptor)) {
            while (true) {
                // -1 means no elements are left, which ends the loop. A key that is not numeric
                // makes toInt throw NumberFormatException.
                val key = decodeElementIndex(descriptor).takeIf { it != -1 }?.let {
                    decodeSerializableElement(descriptor, it, stringSerializer).toInt()
                } ?: break
                // This relies on each key being followed directly by its value.
                val value = decodeElementIndex(descriptor)
                // If a key appears twice, put keeps the later value.
                result.put(
                    key,
                    decodeSerializableElement(descriptor, value, intSerializer)
                )
            }
            endStructure(descriptor)
        }
        return result
    }
}
