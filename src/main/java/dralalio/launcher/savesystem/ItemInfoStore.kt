/*
 * Keeps the launcher's app, shortcut and widget item infos in memory and maps a PageKey (column
 * plus index) to one of them. load must run first: it fills the three collections from the
 * database, then gives each active feed its resolved items and the home widget its single item.
 * Every public method is @Synchronized on the store, and the list getters return copies. getItems
 * caches a sorted list of apps and shortcuts until clearCache is called.
 */
package dralalio.launcher.savesystem

import android.annotation.SuppressLint
import dralalio.launcher.core.MainViewModel
import dralalio.launcher.savesystem.sql.PageKey
import dralalio.launcher.util.LauncherUtils
import dralalio.launcher.util.SwitchCaseException
import dralalio.launcher.util.logThrowable
import java.util.Collections
import unnamed.ItemInfo
import timber.log.Timber
import unnamed.ShortcutAppHsi
import unnamed.ShortcutItemInfo
import unnamed.AppEntity
import unnamed.WidgetItemInfo

/**
 * A store for all item infos.
 * Caches app, shortcut and widget item infos.
 */
class ItemInfoStore {
  /**
   * Slot i holds the app whose infoId.index is i, and unused slots are null; load sets the size
   * and only putAppItem grows it.
   */
  private lateinit var appItemInfoArray: Array<ShortcutAppHsi?>
  private lateinit var shortcutInfoList: MutableList<ShortcutItemInfo>
  private lateinit var widgetItemInfoList: MutableList<WidgetItemInfo>
  /**
   * Holds the last getItems result; the put and remove methods leave it as it is, so only
   * clearCache resets it.
   */
  private var cachedItems: List<ItemInfo>? = null
  /**
   * Orders shortcuts by infoId.index, the order that putShortcut's binary search relies on.
   */
  private val itemIdComparator = Comparator<ItemInfo> { first, second -> first.infoId.index - second.infoId.index }

  @SuppressLint("SwitchIntDef")
  private fun resolveItem(infoID: PageKey) : ItemInfo? {
    // The column picks the collection: 0 is the app array, 1 the widget list and 2 the shortcut
    // list; any other value throws SwitchCaseException.
    return when(infoID.column) {
      0 -> getAppItem(infoID.index)
      1 -> findWidgetItem(infoID.index)
      2 -> findShortcut(infoID.index)
      else -> throw SwitchCaseException(infoID.column)
    }
  }

  @SuppressLint("SwitchIntDef")
  private fun removeItem(infoID: PageKey) {
    when(infoID.column) {
      0 -> removeAppItem(infoID.index)
      1 -> removeWidget(infoID.index)
      2 -> removeShortcut(infoID.index)
      else -> throw SwitchCaseException(infoID.column)
    }
  }

  private fun findAppItem(itemId: Int): ShortcutAppHsi? {
    // An id at or past the end of the array yields null rather than an exception.
    if (itemId < appItemInfoArray.size) return appItemInfoArray[itemId]
    else return null
  }

  @Synchronized
  private fun findWidgetItem(itemId: Int): WidgetItemInfo? =
      widgetItemInfoList.firstOrNull { w -> w.infoId.index == itemId }

  @Synchronized
  fun getAppItems(): List<ShortcutAppHsi?> = appItemInfoArray.toCollection(ArrayList(appItemInfoArray.size))

  @Synchronized
  fun getItems(mainViewModel: MainViewModel): List<ItemInfo> {
    // While a cached list exists it is returned as is, and a different mainViewModel's comparator
    // is ignored.
    cachedItems?.let { return it }
    val appItems = getAppItems()
    val shortcuts = getShortcuts()
    val list = ArrayList<ItemInfo>(appItems.size + shortcuts.size)
    // Empty app slots are dropped, and widgets are never part of this list.
    list.addAll(appItems.filterNotNull())
    list.addAll(shortcuts)
    list.sortWith(ItemInfo.comparatorFor(mainViewModel))
    cachedItems = list
    return list
  }

  @Synchronized
  fun resolveItems(infoIDList: List<PageKey>): List<ItemInfo> {
    val list = ArrayList<ItemInfo>(infoIDList.size)
    for (infoID in infoIDList) {
      // Keys that resolve to nothing are skipped, so the result can be shorter than infoIDList.
      val item = resolveItem(infoID) ?: continue
      list.add(item)
    }
    return list
  }

  @Synchronized
  fun getAppItem(itemId: Int): ShortcutAppHsi? = findAppItem(itemId)

  @Synchronized
  fun getItem(infoID: PageKey): ItemInfo? = resolveItem(infoID)
  @Synchronized
  fun putAppItem(itemInfo: ShortcutAppHsi) {
    val index = itemInfo.infoId.index
    if (index >= appItemInfoArray.size) {
      // The array grows to index plus 11 slots. Example: size 5 and index 7 gives size 18, with
      // slots 5 to 17 null apart from 7.
      appItemInfoArray = appItemInfoArray.copyOf(newSize = index + 1 + 10)
    }
    appItemInfoArray[index] = itemInfo
  }

  @Synchronized
  fun putItem(itemInfo: ItemInfo) {
    // Only apps (0) and shortcuts (2) are accepted, so a widget info (1) throws
    // SwitchCaseException.
    when(itemInfo.infoType) {
      0 -> putAppItem(itemInfo = itemInfo as ShortcutAppHsi)
      2 -> putShortcut(itemInfo = itemInfo as ShortcutItemInfo)
      else -> throw SwitchCaseException(itemInfo.infoType)
    }
  }

  @Synchronized
  fun putShortcut(itemInfo: ShortcutItemInfo) {
    // The result is only valid if shortcutInfoList is ordered by infoId.index, and a negative
    // result means no shortcut has this index.
    val index = Collections.binarySearch(shortcutInfoList, itemInfo, itemIdComparator)
    if (index < 0) {
      val toIndex = LauncherUtils.complementIfNegative(index)
      shortcutInfoList.add(index = toIndex, element = itemInfo)
    } else {
      // When the index already exists, the old entry is logged and then replaced, so the list size
      // stays the same.
      RuntimeException(
          "Shortcut inserted, but overwritten. New: ${itemInfo.shortcutId} Old: ${shortcutInfoList[index]}").logThrowable()
      shortcutInfoList[index] = itemInfo
    }
  }

  @Synchronized
  fun findShortcut(itemId: Int) : ShortcutItemInfo? =
      shortcutInfoList.firstOrNull { s -> s.infoId.index == itemId }

  /**
   * Must be called before any other method, because the lateinit collections are only assigned
   * here.
   */
  @Synchronized
  fun load(mainViewModel: MainViewModel) {
    val database = mainViewModel.database

    val saveDao = database.appDao
    // A null maxIndex gives an array of one slot.
    val maxIndex = saveDao.maxIndex ?: 0
    appItemInfoArray = arrayOfNulls(size = maxIndex + 1)
    for (appEntity in saveDao.loadItems()) {
      appItemInfoArray[appEntity.id] = ShortcutAppHsi(mainViewModel, AppEntity(appEntity))
    }

    val shortcutEntities = database.shortcutDao.shortcutEntities
    shortcutInfoList = shortcutEntities.mapTo(ArrayList(shortcutEntities.size)) { shortcutEntity -> ShortcutItemInfo(mainViewModel, shortcutEntity) }

    val widgetEntities = database.widgetDao.all
    widgetItemInfoList = widgetEntities.mapTo(ArrayList(widgetEntities.size)) { widgetEntity -> WidgetItemInfo(mainViewModel, widgetEntity) }


    val feedManager = mainViewModel.feedManager
    for (feedData in feedManager.feedDataList) {
      if (feedData == null || !feedData.isActive)
        continue
      val id = feedData.feedId
      // Only page 0 of each active feed is read. Keys that no longer resolve are logged and left
      // out of the feed.
      val pageKeys = database.pageDao.getPageKeys(feedId = id, page = 0)
      val list = ArrayList<ItemInfo>(pageKeys.size)
      for (infoID in pageKeys) {
        val resolveItem = resolveItem(infoID)
        if (resolveItem != null) list.add(resolveItem)
        else Timber.w("Throwing away: $infoID from feed ${feedData.title}")
      }
      feedData.setItems(list)
    }

    val homeWidget = feedManager.homeWidget
    // The home widget gets the item for the first key on page 0 of feed 5, or null when there is
    // no key or it does not resolve.
    val pageKey = database.pageDao.getPageKeys(feedId = 5, page = 0).firstOrNull()
    val item = if (pageKey != null) resolveItem(infoID = pageKey) else null
    homeWidget.setItem(item = item)
  }

  @Synchronized
  fun remove(infoID: PageKey) {
    removeItem(infoID = infoID)
  }

  @Synchronized
  fun removeItems(infoIDList: List<PageKey>) {
    for (infoID in infoIDList) {
      removeItem(infoID = infoID)
    }
  }

  @Synchronized
  fun copyAppItems(): Array<ShortcutAppHsi?> {
    return appItemInfoArray.copyOf()
  }

  @Synchronized
  fun getShortcuts(): List<ShortcutItemInfo> = ArrayList(shortcutInfoList)
  @Synchronized
  fun removeAppItem(id: Int) {
    if (id < appItemInfoArray.size) {
      // The slot is cleared but the array keeps its size, and ids past the end are ignored.
      appItemInfoArray[id] = null
    }
  }

  @Synchronized
  fun getWidgets(): MutableList<WidgetItemInfo> = ArrayList(widgetItemInfoList)

  @Synchronized
  fun removeShortcut(shortcutId: Int) {
    // Removes every shortcut with this index, not just the first.
    shortcutInfoList.removeAll { s -> s.infoId.index == shortcutId }
  }

  @Synchronized
  fun clearCache() {
    cachedItems = null
  }

  @Synchronized
  fun removeWidget(widgetId: Int) {
    // Builds a new list instead of removing in place.
    widgetItemInfoList = widgetItemInfoList.filterTo(ArrayList()) { w -> w.infoId.index != widgetId }
  }
}
