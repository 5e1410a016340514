/*
 * Declares saved-item storage: lookups by item id or package and user, inserts, updates, deletes,
 * clearing and listing all.
 */
package unnamed

interface ItemStore {
    fun findIdByItemId(itemId: Long): Int?

    fun clear()

    fun deleteById(id: Int)

    fun updateFlags(id: Int, flags: Int)

    fun insert(item: SaveItem)

    fun findIdsByPackage(packageName: String, user: Long): IntArray

    fun updateUsageRank(id: Int, usageRank: Int)

    fun update(item: SaveItem)

    val all: Array<SaveItem>
}
