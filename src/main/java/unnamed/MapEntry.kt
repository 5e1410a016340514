package unnamed

class MapEntry<K, V>(override val key: K, override val value: V) : Map.Entry<K, V> {
    override fun equals(other: Any?): Boolean {
        // Only another MapEntry compares equal, so entries from other Map.Entry implementations
        // never match.
        return this === other || (other is MapEntry<*, *> && key == other.key && value == other.value)
    }

    override fun hashCode(): Int {
        // Null key or value hashes as 0; for example key hash 1 and value hash 2 give 33.
        return 31 * (key?.hashCode() ?: 0) + (value?.hashCode() ?: 0)
    }

    override fun toString(): String {
        return "MapEntry(key=$key, value=$value)"
    }
}
