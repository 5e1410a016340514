package unnamed

/**
 * Keeps lists of Attribute grouped by AttributeKey.
 */
interface AttributeStore {

    fun getEntries(key: AttributeKey): List<Attribute>

    fun setEntries(key: AttributeKey, entries: List<Attribute>)

    companion object {
        // Shared default instance, exposed as a static field for Java callers.
        @JvmField
        val DEFAULT: AttributeStore = AttributeStoreImpl()
    }
}
