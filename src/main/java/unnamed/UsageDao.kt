/*
 * Data-access contract for stored shortcut and usage rows: lookups by id, package, user, category
 * or name, plus inserts, updates and deletes. Its one method with a body, updateAll, writes usage
 * counts back row by row through updateCount.
 */
package unnamed

interface UsageDao {
    fun findId(timeStamp: Long): Int?

    fun findByComponent(packageName: String, className: String, user: Long): List<ShortcutEntity>

    fun findStoredShortcuts(packageName: String, user: Long): List<StoredShortcut>

    fun getAllStoredShortcuts(): List<StoredShortcut>

    fun insertAll(items: List<ShortcutEntity>)

    fun insert(item: ShortcutEntity)

    fun findIdsByCategory(category: Int): List<Int>

    fun findId(packageName: String, shortcutId: String, user: Long): Int?

    fun findCountByName(packageName: String, user: Long): Int?

    fun findById(id: Int): ShortcutEntity?

    fun find(packageName: String, shortcutId: String, user: Long): ShortcutEntity?

    fun findByUser(user: Long): List<ShortcutEntity>

    fun getAllRecords(): List<ShortcutEntity>

    fun getAll(): List<ShortcutEntity>

    /** The pinned shortcuts: a system shortcut (type 0) carries bit 4, the launcher's own rows bit 2. */
    val shortcutEntities: List<ShortcutEntity>

    fun getLabels(): List<Label>

    fun deleteById(id: Int)

    fun deleteIds(ids: IntArray)

    fun deleteAll()

    fun findIdsByName(packageName: String, user: Long): IntArray

    fun update(item: ShortcutEntity)

    fun updateItem(item: ShortcutEntity)

    fun updateCount(id: Int, count: Int)

    fun updateLabel(id: Int, label: String)

    fun updateIds(ids: List<Int>)

    /**
     * An empty list writes nothing.
     */
    fun updateAll(usageItemInfoArray: List<UsageTracker.UsageItemInfo>) {
        usageItemInfoArray
                .forEach { info ->
                    val shortcuts = info.item.usageRecord
                    // Throws IllegalStateException on the first record whose type isn't 2, after
                    // earlier records have already had their counts written.
                    check(shortcuts.type == 2)
                    updateCount(shortcuts.id, info.count)
                }
    }

    /**
     * An id paired with its label text, as returned by getLabels.
     */
    class Label(val id: Int, val label: String)
}
