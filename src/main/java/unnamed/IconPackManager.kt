/*
 * Finds installed icon packs, stores the chosen one in preferences and parses its appfilter XML
 * into an IconPackInfo when first requested. getIconPack caches that result until savePackage
 * clears the loaded flag and the cached icon categories. showPackChooser and showIconPicker rescan
 * the installed packs, reset the selection if its package is gone, and open a dialog. As a feed
 * observer it acts only in onListsUpdated, where it drops the selection once the chosen pack's app
 * is removed. setCustomIcon writes a new or reset icon to the app or shortcut row on
 * LauncherUtils.dispatcher, then commits the change queue on the main dispatcher.
 */
package unnamed

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.util.ArrayMap
import android.util.Xml
import dralalio.launcher.R
import dralalio.launcher.core.MainViewModel
import dralalio.launcher.savesystem.AppEntityFactory
import dralalio.launcher.savesystem.ShortcutEntityFactory
import dralalio.launcher.util.DialogUtil
import dralalio.launcher.util.LauncherUtils
import dralalio.launcher.util.SwitchCaseException
import dralalio.launcher.util.showAndLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory
import java.io.IOException
import kotlin.coroutines.CoroutineContext

/** 아이콘팩 관리. */
class IconPackManager(private val mainViewModel: MainViewModel) : ItemListener, CoroutineScope {

    /**
     * Every launch in this class starts on the main dispatcher, so code after a withContext block
     * runs back on it.
     */
    override val coroutineContext: CoroutineContext get() = Dispatchers.Main

    companion object {

        /**
         * Reads each start tag once and keeps the first image attribute of iconback, iconupon and
         * iconmask, each item's component to drawable pair, and the scale factor; a later tag of
         * the same kind replaces an earlier one. A tag whose attributes fail to convert is skipped
         * by the catch rather than ending the loop. When openXml returns null the loop never runs,
         * and the result has no mappings, null images and factor 1.
         */
        @Throws(IOException::class, XmlPullParserException::class)
        private fun parseAppFilter(context: Context, packageName: String): IconPackInfo {
            var iconBackXml: String? = null
            var iconUponXml: String? = null
            var iconMaskXml: String? = null
            // Stays 1 when no scale tag exists or its factor is missing or not a number: for
            // example, a missing factor makes toFloat throw on null, and the catch below swallows
            // it.
            var factorXml = 1f
            var drawables: MutableMap<String, String> = ArrayMap()
            var parser: XmlPullParser?
            var type = 0

            parser = openXml(context, packageName, "appfilter")
            // The assignment inside the condition stores each event type in type for the START_TAG
            // test.
            while (parser != null &&
                parser.next().also { type = it } != XmlPullParser.END_DOCUMENT
            ) {
                if (type != XmlPullParser.START_TAG) {
                    continue
                }
                val tag = parser.name ?: continue
                try {
                    when (tag) {
                        "iconback" -> iconBackXml = readIconAttribute(parser)

                        "iconupon" -> iconUponXml = readIconAttribute(parser)

                        "iconmask" -> iconMaskXml = readIconAttribute(parser)

                        "item" -> {
                            val component = parser.getAttributeValue(null, "component")
                            val drawable = parser.getAttributeValue(null, "drawable")
                            // Entries missing either attribute are dropped; a repeated component
                            // keeps its last drawable.
                            if (drawable != null && component != null) {
                                drawables[component] = drawable
                            }
                        }

                        "scale" -> factorXml = parser.getAttributeValue(null, "factor").toFloat()
                        // 이외는 필요하지 않다.
                    }
                } catch (e: Exception) {
                }
            }
            (parser as? AutoCloseable)?.close()
            return IconPackInfo(
                context, packageName, drawables,
                iconBackXml, iconUponXml, iconMaskXml, factorXml
            )
        }

        /**
         * Returns the first attribute present among img, img0, img1, img2 and img3, in that order,
         * or null when the tag has none. For example, a tag with only img1 and img2 gives img1's
         * value.
         */
        private fun readIconAttribute(parser: XmlPullParser): String? {
            var value: String? = parser.getAttributeValue(null, "img")
            if (value == null) {
                value = parser.getAttributeValue(null, "img0")
            }
            if (value == null) {
                value = parser.getAttributeValue(null, "img1")
            }
            if (value == null) {
                value = parser.getAttributeValue(null, "img2")
            }
            if (value == null) {
                value = parser.getAttributeValue(null, "img3")
            }
            return value
        }

        /**
         * Prefers the compiled XML resource called name in the pack's resources. When no such id
         * exists, it reads an uncompiled name.xml from the pack's assets as UTF-8. It returns null
         * when the package is not installed, and also when opening or parsing fails; I/O and XML
         * errors are passed to showAndLog first.
         */
        fun openXml(
            context: Context,
            packageName: String,
            name: String
        ): XmlPullParser? {
            try {
                val res = context.packageManager.getResourcesForApplication(packageName)
                val id = res.getIdentifier(name, "xml", packageName)
                return if (id != 0) {
                    context.packageManager.getXml(packageName, id, null)
                } else {
                    val factory = XmlPullParserFactory.newInstance()
                    val p = factory.newPullParser()
                    p.setInput(res.assets.open("$name.xml"), Xml.Encoding.UTF_8.toString())
                    p
                }
            } catch (ignored: PackageManager.NameNotFoundException) {
                // 무시...
            } catch (ex: IOException) {
                ex.showAndLog(context)
            } catch (ex: XmlPullParserException) {
                ex.showAndLog(context)
            }
            return null
        }
    }

    /**
     * Sorts ascending by label through compareTo; because sortWith is stable, equal labels keep
     * their query order.
     */
    private object LabelComparator : Comparator<IconPackEntry> {
        override fun compare(o1: IconPackEntry, o2: IconPackEntry): Int {
            return o1.label.compareTo(o2.label)
        }
    }

    private val context = mainViewModel.context
    /**
     * False makes the next getIconPack re-read the preference and reparse; savePackage resets it
     * so a new selection takes effect.
     */
    private var loaded = false

    /**
     * Cache of the last scan, sorted by label; it is rebuilt when empty or when refresh is
     * requested.
     */
    private var installedPacks = emptyList<IconPackEntry>()

    private var iconPack: IconPackInfo? = null

    /**
     * Categories cached for the selected pack only, and cleared whenever a selection is saved.
     */
    private var iconCategories: List<IconCategory>? = null

    init {
        // Registers for feed updates so removals of the chosen pack's app reach onListsUpdated.
        mainViewModel.feedManager.addFeedObserver(this)
    }

    /**
     * Queries activities for each intent action in R.array.icon_pack_launchers and keeps those
     * whose application has a non-empty label; packages whose application info can't be found are
     * skipped. The entries are not deduplicated, so a package answering several actions appears
     * once per matching activity.
     */
    private fun loadInstalledPacks(refresh: Boolean): List<IconPackEntry> {
        // An empty result is never treated as cached, so a device without packs is rescanned on
        // every call.
        if (installedPacks.isEmpty() || refresh) {
            val items = mutableListOf<IconPackEntry>()

            val pm = context.packageManager

            val packActivities = mutableListOf<ResolveInfo>()
            val launchers = context.resources.getStringArray(R.array.icon_pack_launchers)
            for (launcher in launchers) {
                packActivities.addAll(pm.queryIntentActivities(Intent(launcher), PackageManager.GET_META_DATA))
            }

            for (info in packActivities) {
                val pack = info.activityInfo.packageName
                try {
                    val ai = pm.getApplicationInfo(pack, PackageManager.GET_META_DATA)
                    val label = pm.getApplicationLabel(ai)
                    if (!TextUtils.isEmpty(label)) {
                        items += IconPackEntry(pack, label.toString())
                    }
                } catch (e: PackageManager.NameNotFoundException) {
                    // 상관없음
                }
            }

            items.sortWith(LabelComparator)

            installedPacks = items
        }
        return installedPacks
    }

    /**
     * 아이콘팩 패키지가 삭제된 경우 처리.
     *
     * @param items 삭제된 항목들
     */
    private fun onItemsRemoved(items: List<ItemInfo>) {
        // iconPack is set only by getIconPack, so this returns early when the pack was never
        // loaded or failed to parse.
        val iconPackInfo = iconPack ?: return

        val removedPackApp = items.firstOrNull { item ->
            item is ShortcutAppHsi && item.packageUser.packageName == iconPackInfo.packageName
        }

        // Clears the selection so the next getIconPack yields null, then creates
        // ReinitItemInfoTask(mainViewModel, 2), as the dialog methods do in the same case.
        if (removedPackApp != null) {
            savePackage(null, null)

            ReinitItemInfoTask(mainViewModel, 2)
        }
    }

    private fun clearIconCategories() {
        iconCategories = null
    }

    private fun getSelectedPackage(): String? {
        return mainViewModel.prefs.getString("dralalio.launcher.key.ICON_PACK_PACKAGE", null)
    }

    /**
     * Returns the cached categories only while the given pack is the selected one; for any other
     * pack, or before anything is cached, it returns null.
     */
    fun getIconCategories(iconPackAbstract: IconItemBase): List<IconCategory>? {
        return if (getSelectedPackage() == iconPackAbstract.packageName) {
            iconCategories
        } else {
            null
        }
    }

    override fun observesFeed(feedId: Int) = false

    override fun onItemsUpdated(
        to: Int,
        oldItemInfoList: List<ItemInfo>,
        newItemInfoList: List<ItemInfo>
    ) {
        throw UnsupportedOperationException()
    }

    /**
     * A missing selection is shown, logged and cleared before the dialog opens. With an empty scan
     * the no-pack dialog opens; otherwise the chooser gets the sorted list and the saved package
     * name, which may be null.
     */
    fun showPackChooser(activity: Activity) {
        // refresh=true, so the list reflects current installs.
        val list = loadInstalledPacks(true)
        val iconPack = getSelectedPackage()

        // all() is true on an empty list, so with no packs installed any saved package counts as
        // missing and is reset.
        if (iconPack != null && list.all { it.packageName != iconPack }) {
            // 아이콘 팩을 찾을 수 없는 경우. 지웠는데 로드 다시 안됬을 수도.
            RuntimeException("Selected icon pack not found!").showAndLog(context)

            savePackage(null, null)

            ReinitItemInfoTask(mainViewModel, 2)
        }

        if (list.isEmpty()) {
            DialogUtil.showNoIconPackDialog(mainViewModel, activity)
        } else {
            DialogUtil.showIconPackDialog(mainViewModel, activity, list, iconPack)
        }
    }

    /**
     * Does the same rescan and missing-pack reset as showPackChooser, but opens the edit-icon
     * dialog for itemInfo.
     */
    fun showIconPicker(activity: Activity, itemInfo: ItemInfo) {
        val list = loadInstalledPacks(true)
        val iconPack = getSelectedPackage()

        if (iconPack != null && list.all { it.packageName != iconPack }) {
            // 아이콘 pack을 찾을 수 없는 경우.
            RuntimeException("Selected icon pack not found!").showAndLog(context)

            savePackage(null, null)

            ReinitItemInfoTask(mainViewModel, 2)
        }

        if (list.isEmpty()) {
            DialogUtil.showNoIconPackDialog(mainViewModel, activity)
        } else {
            DialogUtil.showEditIconDialog(mainViewModel, activity, list, iconPack, itemInfo)
        }
    }

    /**
     * The cache is skipped when the pack is no longer selected, so getIconCategories never returns
     * categories from another pack.
     */
    fun cacheIconCategories(
        iconPackAbstract: IconItemBase,
        cachedIconCategories: List<IconCategory>
    ) {
        if (getSelectedPackage() == iconPackAbstract.packageName) {
            iconCategories = cachedIconCategories
        }
    }

    /**
     * A null value in SharedPreferences.Editor.putString removes the key, so savePackage(null,
     * null) erases both entries. apply updates the in-memory values at once, so a following
     * getSelectedPackage already sees the change.
     */
    fun savePackage(packageName: String?, packLabel: String?) {
        loaded = false

        mainViewModel.prefs.edit().putString("dralalio.launcher.key.ICON_PACK_PACKAGE", packageName)
            .putString("dralalio.launcher.key.ICON_PACK_LABEL", packLabel).apply()

        clearIconCategories()
    }

    override fun onItemAdded(to: Int, itemInfo: ItemInfo) {
        throw UnsupportedOperationException()
    }

    override fun onListsUpdated(
        addedItemInfoList: List<ItemInfo>,
        updatedItemInfoList: List<ItemInfo>,
        removedItemInfoList: List<ItemInfo>
    ) {
        /*
         아이템 지웠을 경우, 선택된 아이콘팩이 없어졌는지 확인.
          */
        if (removedItemInfoList.isNotEmpty()) {
            onItemsRemoved(removedItemInfoList)
        }
    }

    override fun onItemRemoved(to: Int, itemInfo: ItemInfo) {
        throw UnsupportedOperationException()
    }

    /**
     * Parses at most once per selection. loaded is set before parsing, so a failed parse, which
     * yields null for any exception, stays cached until savePackage runs.
     */
    fun getIconPack(): IconPackInfo? {
        if (!loaded) {
            loaded = true
            val selectedPackage = getSelectedPackage()
            iconPack = if (selectedPackage != null) {
                try {
                    parseAppFilter(context, selectedPackage)
                } catch (ex: Exception) {
                    null
                }
            } else {
                null
            }
        }
        return iconPack
    }

    /**
     * Falls back to the icon_pack_none string when no label is saved, for instance after
     * savePackage(null, null).
     */
    fun getLabel(): String {
        return mainViewModel.prefs.getString("dralalio.launcher.key.ICON_PACK_LABEL", null)
            ?: context.getString(R.string.icon_pack_none)
    }

    /**
     * Passes a null drawable: setCustomIcon turns it into a null shortcut bitmap, or hands it
     * unchanged to applyIcon for apps.
     */
    fun resetCustomIcon(itemInfo: ItemInfo) {
        setCustomIcon(itemInfo, null)
    }

    /**
     * Looks up the saved row by itemInfo.infoId.index, applies the icon, updates the database and
     * queues the change. A missing row, or an app whose activity no longer resolves, queues
     * nothing, and exceptions are passed to showAndLog. Item types other than ShortcutAppHsi and
     * ShortcutItemInfo throw SwitchCaseException inside the coroutine.
     */
    fun setCustomIcon(itemInfo: ItemInfo, drawable: Drawable?) {
        @Suppress("EXPERIMENTAL_API_USAGE")
        launch {
            withContext(LauncherUtils.dispatcher) {
                val itemChangeQueue = ItemChangeQueue(mainViewModel)

                when (itemInfo) {
                    is ShortcutAppHsi -> {
                        val saveItemsDao = mainViewModel.database.appDao
                        val appEntityFactory = AppEntityFactory(mainViewModel)

                        val component = itemInfo.component
                        val ai = mainViewModel.launcherApps.findActivityInfo(component)
                        if (ai != null) {
                            try {
                                val appEntity = saveItemsDao.getSavedItem(itemInfo.infoId.index)
                                if (appEntity != null) {
                                    appEntityFactory.applyIcon(ai, appEntity, drawable)
                                    saveItemsDao.update(appEntity)

                                    itemChangeQueue.addChange(
                                        ItemChangeQueue.AppItemChange(
                                            itemInfo,
                                            appEntity
                                        ), false
                                    )
                                }
                            } catch (ex: Exception) {
                                ex.showAndLog(context)
                            }
                        }
                    }
                    is ShortcutItemInfo -> {
                        val shortcutEntityDao = mainViewModel.database.shortcutDao
                        val packageUser = itemInfo.packageUser

                        try {
                            val shortcutEntity = shortcutEntityDao.findById(itemInfo.infoId.index)
                            if (shortcutEntity != null) {
                                // Shortcut icons are stored as a bitmap badged for the shortcut's
                                // user; a null drawable stays null.
                                val iconBitmap = if (drawable == null) {
                                    null
                                } else {
                                    mainViewModel.iconManager.createBadgedIcon(
                                        drawable,
                                        packageUser.userHandle
                                    )
                                }

                                ShortcutEntityFactory.setIcon(
                                    shortcutEntity,
                                    iconBitmap
                                )
                                shortcutEntityDao.update(shortcutEntity)

                                itemChangeQueue.addChange(
                                    ItemChangeQueue.ShortcutItemChange(
                                        itemInfo,
                                        shortcutEntity
                                    ), false
                                )
                            }
                        } catch (ex: Exception) {
                            ex.showAndLog(context)
                        }
                    }
                    else -> {
                        throw SwitchCaseException(itemInfo.toString())
                    }
                }
                // The queue is the block's result, so commit runs after withContext returns, on
                // the main dispatcher, even when nothing was queued.
                itemChangeQueue
            }.commit()
        }
    }

    /**
     * Saves no selection; it only shows SelectCustomIconScreen for itemInfo with the given pack,
     * passing true to showScreen.
     */
    fun setIconPack(itemInfo: ItemInfo, iconPackAbstract: IconItemBase) {
        mainViewModel.screenManager.showScreen(
            SelectCustomIconScreen(
                mainViewModel,
                iconPackAbstract,
                itemInfo
            ), true
        )
    }
}
