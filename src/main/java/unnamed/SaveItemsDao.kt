package unnamed

/**
 * Data access for the App table. The user is the profile serial number.
 */
interface SaveItemsDao {
    /** The highest app id, null when the table is empty. */
    val maxIndex: Int?

    fun loadItems(): Array<SavedItemInfo>

    /**
     * Null when no row has this id.
     */
    fun getSavedItem(id: Int): SavedItemInfo?

    fun getItemsByPackage(packageName: String, user: Long): List<SavedItemInfo>

    /**
     * Null unless a row matches package, class and user together.
     */
    fun findItem(packageName: String, className: String, user: Long): SavedItemInfo?

    fun findId(packageName: String, className: String, user: Long): Int?

    fun findIdsByPackage(packageName: String, user: Long): IntArray

    /** When the first app row was written, 0 with no rows. */
    fun getInstallTime(): Long

    /** An id of 0 lets the database pick the next free id. */
    fun insert(item: SavedItemInfo)

    fun insertAll(items: List<SavedItemInfo>)

    fun update(item: SavedItemInfo)

    fun saveItems(vararg items: SavedItemInfo)

    fun deleteByIds(ids: List<Int>)

    fun deleteAll()
}
