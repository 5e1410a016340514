/*
 * Background task that starts from its constructor. It rebuilds saved app entities against the
 * installed activities and, for reinit type 1, re-normalizes shortcut and widget labels. It queues
 * a change for each saved item whose entity was touched. The database work runs on
 * LauncherUtils.dispatcher, and the queued changes are then committed in the launching coroutine,
 * followed by saveState for type 1. Type 1 updates app entities and type 2 refreshes them; any
 * other type throws while apps are processed.
 */
package unnamed

import android.content.pm.LauncherActivityInfo
import android.util.SparseArray
import dralalio.launcher.core.MainViewModel
import dralalio.launcher.savesystem.AppEntityFactory
import dralalio.launcher.savesystem.sql.DataBase
import dralalio.launcher.util.ComponentKey
import dralalio.launcher.util.LauncherUtils
import dralalio.launcher.util.SwitchCaseException
import dralalio.launcher.util.SystemStateStore
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * Reinitializes saved app, shortcut label and widget group data in the background
 * and dispatches the resulting item changes.
 */
class ReinitItemInfoTask(val mainViewModel: MainViewModel,
                         val reinitType: Int
) {
    /**
     * Property initializers run before the init block, so this reads the stored time before the
     * coroutine overwrites it, and the entity factory sees the previous update time.
     */
    private val startTime: Long = mainViewModel.launcherState.getLastUpdatedDbTime()
    private val itemHelper: SystemStateStore = SystemStateStore(mainViewModel)
    private val dataBase: DataBase = mainViewModel.database
    private val itemInfoManager: ItemChangeQueue = ItemChangeQueue(mainViewModel)
    private val labelProvider: LabelProvider = LabelProvider(mainViewModel)

    init {
        mainViewModel.launch {
            mainViewModel.launcherState.updateLastUpdatedDbTime()
            Timber.d("doInBackground. ReinitType: $reinitType")
            // Entity and database work runs on the dispatcher. commit and saveState run only after
            // it returns, back in the launching coroutine.
            val changes = withContext(LauncherUtils.dispatcher) {
                execute()
            }
            changes.commit()
            if (reinitType == 1) {
                itemHelper.saveState()
            }
        }
    }

    fun execute(): ItemChangeQueue {
        reinitActivityItems()
        reinitLabels()
        reinitGroups()
        return itemInfoManager
    }

    /**
     * Reinitialize application info
     */
    private fun reinitActivityItems() {
        val saveItemsDao = dataBase.appDao
        val apps = mainViewModel.launcherApps.getActivities()
        val componentMap = HashMap<ComponentKey, LauncherActivityInfo>(apps.size)
        val entityList = saveItemsDao.loadItems()
        val entityMap = SparseArray<SavedItemInfo>(entityList.size)

        val entityFactory = AppEntityFactory(mainViewModel, null, startTime, labelProvider)

        // Installed activities are indexed by component key, so each saved entity is matched with
        // a single lookup.
        for (info in apps) {
            componentMap[ComponentKey(info)] = info
        }

        run {
            var i = 0
            while (i < entityList.size) {
                val entity = entityList[i]
                val key = ComponentKey(mainViewModel, entity)
                val info = componentMap[key]
                // Entities whose component is no longer installed are left as loaded and kept out
                // of entityMap, so no change is queued for their items. They are still written
                // back at the end.
                if (info != null) {
                    when (reinitType) {
                        1 -> entityFactory.updateEntity(info, entity)
                        2 -> entityFactory.refreshEntity(info, entity)
                        else -> throw SwitchCaseException(reinitType)
                    }
                    entityList[i] = entity
                    entityMap.put(entity.id, entity)
                }
                i++
            }
        }

        val items = mainViewModel.saveStore.getAppItems()
        for (item in items) {
            if (item == null) {
                continue
            }
            // A saved app item's infoId.index must equal its entity's id, which is the key used in
            // entityMap.
            val entity = entityMap.get(item.infoId.index)
            if (entity != null) {
                itemInfoManager.addChange(ItemChangeQueue.AppItemChange(item, entity), true)
            }
        }
        // Every loaded entity, matched or not, is written back in one call.
        saveItemsDao.saveItems(*entityList)
    }

    /**
     * Reinitialize shortcuts label info
     */
    private fun reinitLabels() {
        if (reinitType != 1) {
            return
        }
        val shortcutDao = dataBase.shortcutDao
        val entityList = shortcutDao.getLabels()
        val shortcutItems = mainViewModel.saveStore.getShortcuts()

        for (entry in entityList) {
            val label = labelProvider.normalize(entry.label)
            // A shortcut with a saved item gets its full entity updated and a change queued. An
            // entry with no item only gets its stored label updated.
            val item = shortcutItems.firstOrNull { it.infoId.index == entry.id }
            if (item != null) {
                val shortcutEntity = shortcutDao.findById(entry.id)
                if (shortcutEntity != null) {
                    shortcutEntity.normalizedLabel = label
                    itemInfoManager.addChange(ItemChangeQueue.ShortcutItemChange(item, shortcutEntity), true)
                    shortcutDao.update(shortcutEntity)
                }
            } else {
                shortcutDao.updateLabel(entry.id, label)
            }
        }
    }

    /**
     * Reinitialize widget group data
     */
    private fun reinitGroups() {
        if (reinitType != 1) {
            return
        }
        val itemStore = dataBase.widgetDao
        val widgetEntities = itemStore.all
        val widgetItems = mainViewModel.saveStore.getWidgets()

        for (widget in widgetEntities) {
            widget.normalizedLabel = labelProvider.normalize(widget.label)
            val item = widgetItems.firstOrNull { it.infoId.index == widget.id }
            if (item != null) {
                // Widget changes are queued with false, unlike app and shortcut changes. Every
                // widget entity is updated whether or not it has an item.
                itemInfoManager.addChange(ItemChangeQueue.WidgetItemChange(item, widget), false)
            }
            itemStore.update(widget)
        }
    }
}
