/*
 * Decodes a JsonArray element by element, using each position as the element's tag.
 * decodeElementIndex advances a cursor from -1, so a 3-element array yields 0, 1, 2, then -1 to
 * end. getElement parses the tag back to an index.
 */
package unnamed

import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement

internal class JsonArrayDecoder(
        json: Json,
        private val value: JsonArray
) : JsonDecoder(json, value) {
    private val size = currentObject.size

    override val currentObject: JsonArray
        get() = value

    private var index = -1

    override fun getElement(tag: String): JsonElement {
        return currentObject[tag.toInt()]
    }

    override fun elementName(desc: SerialDescriptor, index: Int): String {
        return index.toString()
    }

    override fun decodeElementIndex(desc: SerialDescriptor): Int {
        return if (index < size - 1) {
            ++index
        } else {
            -1
        }
    }
}
