package unnamed

import kotlinx.serialization.SerialDescriptor
import kotlinx.serialization.j
import kotlinx.serialization.json.a
import kotlinx.serialization.json.e
import kotlinx.serialization.json.p

internal open class JsonObjectDecoder(json: a, override val jsonObject: p) :
    JsonDecoder(json, jsonObject) {

    private var currentIndex = 0

    // In strict mode, a key that the descriptor does not declare is an error.
    override fun endStructure(desc: SerialDescriptor) {
        // Each key in the object must be one of the descriptor's element names. The first key that
        // is not raises an error.
        if (WeatherFormatter.strictKeys && desc !is j) {
            val names = HashSet<String>(desc.c())
            repeat(desc.c()) { names.add(desc.a(it)) }
            jsonObject.keys.forEach {
                if (it !in names) throw a(-1, it)
            }
        }
    }

    /**
     * Returns the next declared element whose name is present in the object and skips absent ones.
     * currentIndex persists, so each element is returned at most once, then -1.
     */
    override fun decodeElementIndex(desc: SerialDescriptor): Int {
        while (currentIndex < desc.c()) {
            val name = elementTag(desc, currentIndex++)
            if (name in jsonObject.keys) {
                return currentIndex - 1
            }
        }
        return -1
    }

    override fun getPrimitiveValue(tag: String): e = jsonObject.getValue(tag)
}
