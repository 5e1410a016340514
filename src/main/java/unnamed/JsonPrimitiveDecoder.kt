package unnamed

import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

/**
 * Decodes a lone JSON primitive (a literal or null): its only element is the value itself.
 */
internal class JsonPrimitiveDecoder(json: Json, private val value: JsonPrimitive) : JsonDecoder(json, value) {
    init {
        // The single tag through which the tagged decode methods reach the value.
        pushTag("primitive")
    }

    /**
     * Every tag yields the value, so no tag name is ever looked up.
     */
    override fun getElement(tag: String): JsonElement = value

    override fun decodeElementIndex(desc: SerialDescriptor): Int = 0
}
