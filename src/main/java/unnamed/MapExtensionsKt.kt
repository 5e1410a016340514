package unnamed

import java.util.NoSuchElementException

@Suppress("UNCHECKED_CAST")
public fun <K, V> Map<K, V>.getOrImplicitDefault(key: K): V {
    // LookupMap resolves the key itself, skipping the containment check below.
    if (this is LookupMap<*, *>) return (this as LookupMap<K, V>).findValue(key)
    val value = get(key)
    // A null value only counts as missing when the key is absent too.
    if (value == null && !containsKey(key)) {
        throw NoSuchElementException("Key $key is missing in the map.")
    }
    // Unchecked cast; a key that is present with a null value returns null.
    return value as V
}
