package unnamed

import androidx.lifecycle.LiveData

/**
 * Key value and stored item storage. Each write method takes one key and one value;
 * getItemsLiveData lets callers observe item changes.
 */
abstract class KeyValueDao {
    abstract fun getString(key: String): String

    abstract fun updateString(key: String, value: String)

    abstract fun putString(key: String, value: String)

    abstract fun insertItems(items: List<StoredItem>)

    abstract fun putInt(key: String, value: Int)

    abstract fun putLong(key: String, value: Long)

    abstract fun updateItems(items: List<StoredItem>)

    abstract fun getItemsArray(): Array<StoredItem>

    abstract fun getItemsLiveData(): LiveData<List<StoredItem>>

    /**
     * Null when no entry exists.
     */
    abstract fun getLatestId(): Long?

    abstract fun deleteEntry(key: String, value: String)

    abstract fun getKeys(): List<String>

    abstract fun getValues(): List<String>
}
