/*
 * Serves kotlinx.serialization's tagged decoding from a JSON tree that is already parsed. The base
 * decoder pushes one tag per element, and these overrides look that tag up in currentObject and
 * convert the JsonPrimitive found there. beginStructure hands each nested array or object to a
 * child decoder, so every decoder reads just one level.
 */
package unnamed

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.internal.NamedValueDecoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.double
import kotlinx.serialization.json.int
import kotlinx.serialization.json.long

/**
 * Base of the decoders that read a value out of a JSON tree: each element is found by its tag
 * (the element name), and nested objects and arrays get a decoder of their own.
 */
@OptIn(InternalSerializationApi::class)
internal abstract class JsonDecoder(val json: Json, open val currentObject: JsonElement) : NamedValueDecoder() {
    /**
     * getValue throws when the key is absent. A currentObject that is not an object fails the
     * cast, so subclasses for other shapes override this.
     */
    open fun getElement(tag: String): JsonElement = (currentObject as JsonObject).getValue(tag)

    open fun getPrimitiveValue(tag: String): JsonElement = getElement(tag)

    /**
     * The tag is the descriptor's element name passed through composeName, which here leaves it
     * unchanged.
     */
    protected fun elementTag(desc: SerialDescriptor, index: Int): String = desc.getTag(index)

    /**
     * Dropping the parent name keeps each tag a plain key of its own object rather than a dotted
     * path.
     */
    override fun composeName(parentName: String, childName: String): String = childName

    override fun beginStructure(descriptor: SerialDescriptor): CompositeDecoder {
        // At the top level no tag is current, so the decoder's own tree is opened.
        val element = currentTagOrNull?.let { getElement(it) } ?: currentObject
        // Anything other than an array or an object fails the cast here.
        return if (element is JsonArray) JsonArrayDecoder(json, element) else JsonObjectDecoder(json, element as JsonObject)
    }

    /**
     * A nested object or array found where a primitive is expected fails this cast.
     */
    private fun primitive(tag: String): JsonPrimitive = getPrimitiveValue(tag) as JsonPrimitive

    override fun decodeTaggedValue(tag: String): Any = primitive(tag).content
    override fun decodeTaggedString(tag: String): String = primitive(tag).content
    /**
     * Each numeric or boolean accessor throws when the content does not parse as that type, for
     * example "abc", or "3000000000" read as an Int.
     */
    override fun decodeTaggedInt(tag: String): Int = primitive(tag).int
    override fun decodeTaggedLong(tag: String): Long = primitive(tag).long
    override fun decodeTaggedDouble(tag: String): Double = primitive(tag).double
    override fun decodeTaggedBoolean(tag: String): Boolean = primitive(tag).boolean
    /**
     * This is an identity check against the JsonNull singleton, so a string whose text is "null"
     * still counts as present.
     */
    override fun decodeTaggedNotNullMark(tag: String): Boolean = getPrimitiveValue(tag) !== JsonNull
}
