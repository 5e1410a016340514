package unnamed

class MapEntry<K, V>(override val key: K, override val value: V) : Map.Entry<K, V> {
    override fun equals(other: Any?): Boolean {
        // Any Map.Entry with an equal key and value compares equal, as the Map.Entry contract asks.
        return this === other || (other is Map.Entry<*, *> && key == other.key && value == other.value)
    }

    override fun hashCode(): Int {
        // Null key or value hashes as 0; for example key hash 1 and value hash 2 give 3.
        return (key?.hashCode() ?: 0) xor (value?.hashCode() ?: 0)
    }

    override fun toString(): String {
        return "MapEntry(key=$key, value=$value)"
    }
}
