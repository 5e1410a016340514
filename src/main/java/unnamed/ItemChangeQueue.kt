/*
 * Collects changes to saved items and publishes them in one batch. Additions and removals go to
 * the save store at once and are only recorded here. Updates are queued as ItemChange objects and
 * applied in commit. Commit then clears the store cache if anything marked the queue dirty, tells
 * the feed manager which items were added, updated and removed, and refreshes the screen adapter.
 */
package unnamed

import dralalio.launcher.core.MainViewModel
import dralalio.launcher.savesystem.sql.PageKey
import timber.log.Timber

class ItemChangeQueue(private val mainViewModel: MainViewModel) {
    private val itemInfoMap = mainViewModel.saveStore
    private val pendingChanges = ArrayList<ItemChange>()
    private val addedItems = ArrayList<ItemInfo>()
    private val updatedItems = ArrayList<ItemInfo>()
    private val removedItems = ArrayList<ItemInfo>()
    private var dirty = false

    fun commit() {
        Timber.d("Item info changed. Added: $addedItems Updated: $updatedItems Removed: $removedItems")
        // If nothing was recorded there is nothing to apply or announce; every queued change also
        // adds to updatedItems, so no pending change is skipped here.
        if (addedItems.isEmpty() && updatedItems.isEmpty() && removedItems.isEmpty()) {
            return
        }

        for (change in pendingChanges) {
            change.apply()
        }

        if (dirty) {
            mainViewModel.saveStore.clearCache()
        }

        mainViewModel.feedManager.onItemsChanged(addedItems, updatedItems, removedItems)
        mainViewModel.screenManager.refreshAdapter()
    }

    fun removeItem(infoId: PageKey) {
        // The item is looked up before removal so it can still be reported; an unknown key adds
        // nothing to the list but still marks the queue dirty.
        itemInfoMap.getItem(infoId)?.let {
            removedItems.add(it)
        }
        itemInfoMap.remove(infoId)
        dirty = true
    }

    fun removeItems(infoIdList: List<PageKey>) {
        removedItems.addAll(itemInfoMap.resolveItems(infoIdList))
        itemInfoMap.removeItems(infoIdList)
        dirty = true
    }

    fun addItem(itemInfo: ItemInfo) {
        itemInfo.validate()
        itemInfoMap.putItem(itemInfo)
        addedItems.add(itemInfo)
        dirty = true
    }

    fun addChange(change: ItemChange, markDirty: Boolean) {
        pendingChanges.add(change)
        updatedItems.add(change.getItemInfo())
        // markDirty can only raise the flag; it never clears a flag set by earlier calls.
        if (!dirty && markDirty) {
            dirty = true
        }
    }

    /**
     * Pairs a live item info with the entity that apply writes into it.
     */
    abstract class ItemChange {
        abstract fun getItemInfo(): ItemInfo
        abstract fun apply()
    }

    class AppItemChange(
        private val appInfo: ShortcutAppHsi,
        private val appEntity: AppEntity,
    ) : ItemChange() {
        override fun getItemInfo(): ItemInfo = appInfo
        override fun apply() = appInfo.updateFromEntity(appEntity)

        /**
         * Accepts a SavedItemInfo by wrapping it in an AppEntity.
         */
        constructor(
            appInfo: ShortcutAppHsi,
            appEntity: SavedItemInfo,
        ) : this(appInfo, AppEntity(appEntity))
    }

    class ShortcutItemChange(
        private val shortcutInfo: ShortcutItemInfo,
        private val shortcutEntity: ShortcutEntity,
    ) : ItemChange() {
        override fun getItemInfo(): ItemInfo = shortcutInfo
        override fun apply() = shortcutInfo.bindShortcut(shortcutEntity)
    }

    class WidgetItemChange(
        private val widgetItemInfo: WidgetItemInfo,
        private val widgetEntity: SaveItem,
    ) : ItemChange() {
        override fun getItemInfo(): ItemInfo = widgetItemInfo
        override fun apply() = widgetItemInfo.updateFromEntity(widgetEntity)
    }
}
