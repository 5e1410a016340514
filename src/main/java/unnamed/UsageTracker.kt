package unnamed

/**
 * Launch counts of stored shortcuts, written back by [UsageDao.updateAll].
 */
class UsageTracker {
    class UsageItemInfo(val item: UsageItem, val count: Int)

    /**
     * Wraps the stored entity whose launch count is written back.
     */
    class UsageItem(val usageRecord: ShortcutEntity)
}
