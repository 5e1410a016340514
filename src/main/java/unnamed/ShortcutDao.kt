package unnamed

interface ShortcutDao {
    fun findId(since: Long): Int?

    fun findByLabel(name: String, label: String, since: Long): List<ShortcutEntity>

    fun findUsageByName(name: String, since: Long): List<ShortcutItem2>

    fun getAllUsages(): List<ShortcutItem2>

    fun insertAll(items: List<ShortcutEntity>)

    fun insert(item: ShortcutEntity)

    fun findIdsByCategory(category: Int): List<Int>

    fun findCount(name: String, label: String, since: Long): Int?

    fun findCountByName(name: String, since: Long): Int?

    fun findById(id: Int): ShortcutEntity?

    fun find(name: String, label: String, since: Long): ShortcutEntity?

    fun findItemsSince(since: Long): List<ShortcutEntity>

    fun getAllRecords(): List<ShortcutEntity>

    fun getAll(): List<ShortcutEntity>

    /** The pinned shortcuts: a system shortcut (type 0) carries bit 4, the launcher's own rows bit 2. */
    val shortcutEntities: List<ShortcutEntity>

    fun getLabels(): List<Label>

    fun deleteById(id: Int)

    fun deleteIds(ids: IntArray)

    fun deleteAll()

    fun findIdsByName(name: String, since: Long): IntArray

    fun update(item: ShortcutEntity)

    fun updateItem(item: ShortcutEntity)

    fun updateCount(id: Int, count: Int)

    fun updateLabel(id: Int, label: String)

    fun updateIds(ids: List<Int>)

    /**
     * Every record must have type 2. The first that does not makes check throw
     * IllegalStateException, and earlier entries have already been passed to updateCount.
     */
    fun updateAll(usageItemInfoArray: List<UsageTracker.UsageItemInfo>) {
        usageItemInfoArray
                .forEach { info ->
                    val shortcuts = info.item.usageRecord
                    check(shortcuts.type == 2)
                    updateCount(shortcuts.id, info.count)
                }
    }

    /**
     * An id paired with its label, as returned by getLabels.
     */
    class Label(val id: Int, val label: String)
}
