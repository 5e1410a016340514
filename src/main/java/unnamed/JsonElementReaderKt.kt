/*
 * Decodes an already parsed JsonElement into a value of type T. The element's concrete kind picks
 * an object, array or primitive decoder, bound to this Json instance, and that decoder then runs
 * the given deserializer.
 */
package unnamed

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

internal fun <T> Json.readJson(element: JsonElement, deserializer: DeserializationStrategy<T>): T =
    (when (element) {
        is JsonObject -> JsonObjectDecoder(this, element)
        is JsonArray -> JsonArrayDecoder(this, element)
        is JsonPrimitive -> JsonPrimitiveDecoder(this, element)
    }).decodeSerializableValue(deserializer)
