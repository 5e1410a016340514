/*
 * A Map with an extra findValue lookup of a value by key.
 */
package unnamed

internal interface LookupMap<K, V> : Map<K, V> {
    fun findValue(key: K): V
}
