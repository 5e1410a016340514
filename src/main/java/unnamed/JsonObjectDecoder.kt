/*
 * Decodes a structure from a JsonObject by walking descriptor elements in declaration order and
 * reading values from the object by tag. currentIndex is the single cursor shared across
 * decodeElementIndex calls, and endStructure checks leftover keys once decoding ends.
 */
package unnamed

import kotlinx.serialization.descriptors.PolymorphicKind
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

internal open class JsonObjectDecoder(json: Json, val jsonObject: JsonObject) :
    JsonDecoder(json, jsonObject) {

    private var currentIndex = 0

    // In strict mode, a key that the descriptor does not declare is an error.
    override fun endStructure(desc: SerialDescriptor) {
        if (!json.configuration.ignoreUnknownKeys && desc.kind !is PolymorphicKind) {
            val names = HashSet<String>(desc.elementsCount)
            repeat(desc.elementsCount) { names.add(desc.getElementName(it)) }
            jsonObject.keys.forEach {
                if (it !in names) throw JsonDecodingException(-1, it)
            }
        }
    }

    override fun decodeElementIndex(desc: SerialDescriptor): Int {
        // Elements missing from the object are skipped. For elements a, b, c and keys {c, a},
        // successive calls return 0, then 2, then -1.
        while (currentIndex < desc.elementsCount) {
            val name = elementTag(desc, currentIndex++)
            if (name in jsonObject.keys) {
                return currentIndex - 1
            }
        }
        return -1
    }

    /**
     * Map.getValue throws NoSuchElementException for a tag that is not present.
     */
    override fun getPrimitiveValue(tag: String): JsonElement = jsonObject.getValue(tag)
}
