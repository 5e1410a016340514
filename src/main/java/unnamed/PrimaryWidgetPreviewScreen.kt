/*
 * Screen listing the installed widget providers grouped by app, with a leading `BaseItem` sized
 * from the content padding. In `init` it registers with the layout dimensions and the widget
 * manager, and `unregisterListener` removes both registrations. `updateHSIListAndScrollbarAsync`
 * builds a `SectionIndexer` on a background dispatcher, then assigns `items` and `scrollbarItems`.
 * Height changes swap the leading item, and widget changes trigger `refresh`. `openScreen` is the
 * only way to create the screen.
 */
package unnamed

import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.widget.Toast
import dralalio.launcher.R
import dralalio.launcher.core.MainViewModel
import dralalio.launcher.imported.WidgetHost
import dralalio.launcher.scrollbar.SectionIndexer
import dralalio.launcher.util.LauncherUtils
import dralalio.launcher.util.LayoutDimensions
import dralalio.launcher.util.excludedPackages
import dralalio.launcher.util.hiddenFromPicker
import java.util.HashMap
import kotlinx.coroutines.withContext

class PrimaryWidgetPreviewScreen private constructor(mainViewModel: MainViewModel) : UpdateAllAsyncScreen(mainViewModel, 14), WidgetHost.WidgetHostListener, LayoutDimensions.DimensionsListener {
    private val widgetManager = mainViewModel.widgetManager
    /**
     * Minimum and maximum preview heights, read once in pixels from resources.
     */
    val minHeight: Int
    val maxHeight: Int

    val packageManager: PackageManager
    val previewHelper: LabelProvider

    /**
     * When any provider exists, this item is placed at index 0 of `items`.
     */
    private var currentItem: IconItem

    init {
        val ctx = mainViewModel.context

        minHeight = ctx.resources.getDimensionPixelSize(R.dimen.widget_preview_primary_min_height)
        maxHeight = ctx.resources.getDimensionPixelSize(R.dimen.widget_preview_primary_max_height)

        packageManager = ctx.packageManager!!
        previewHelper = LabelProvider(mainViewModel)

        val heightUtil = mainViewModel.heightUtil
        currentItem = BaseItem(mainViewModel, heightUtil.contentPadding)
        heightUtil.addListener(this, false)

        widgetManager.addListener(this)
    }

    override fun unregisterListener() {
        super.unregisterListener()
        mainViewModelRef.heightUtil.removeListener(this)
        mainViewModelRef.widgetManager.removeListener(this)
    }

    override suspend fun updateHSIListAndScrollbarAsync() {
        val indexer = withContext(LauncherUtils.dispatcher) {
            val rawWidgets = widgetManager.getAllProviders()
            // With no providers the indexer is empty, so `items` becomes empty and the no-widgets
            // message is shown.
            if (rawWidgets.isEmpty()) {
                SectionIndexer(mainViewModelRef, 0)
            } else {
                val isHuawei = LauncherUtils.isHuaweiDevice
                val map = rawWidgets
                    .filterNot { it.hiddenFromPicker }
                    // On Huawei devices, vendor widgets are left out
                    .filterNot {
                        isHuawei && (it.provider.packageName.contains("huawei", true)
                                || it.provider.packageName in excludedPackages)
                    }
                    .groupByTo(HashMap()) { it.provider.packageName }

                val resultList = map
                    .mapNotNull {
                        // Packages that can't be found, or that have a null `applicationInfo`, are
                        // dropped by `mapNotNull`.
                        val appInfo: ApplicationInfo? = try {
                            packageManager.getPackageInfo(it.key, 0).applicationInfo
                        } catch (e: PackageManager.NameNotFoundException) {
                            null
                        }
                        appInfo?.let { ai ->
                            AppWidgetGroup(mainViewModelRef, this@PrimaryWidgetPreviewScreen, ai, it.value)
                        }
                    }


                // The capacity counts the leading item as well. Example: 3 groups give capacity 4,
                // with `currentItem` at 0 and the groups, sorted by `displayName`, at 1 to 3.
                SectionIndexer(mainViewModelRef, resultList.size + 1).apply {
                    addHsi(currentItem)
                    resultList.sortedBy { it.displayName }.forEach(this::addHsi)
                }
            }
        }

        if (indexer.getHsiList().isEmpty()) {
            ErrorReporter.showNoWidgetsMessage(mainViewModelRef.context)
        }

        // These assignments run after `withContext` returns, on the coroutine's original context.
        items = indexer.getHsiList()
        scrollbarItems = indexer.getIndexSections()
    }

    override fun onHeightChanged(heightUtil: LayoutDimensions) {
        // A new `BaseItem` picks up the new padding. It replaces slot 0, and the view is redrawn
        // only if this screen is showing.
        currentItem = BaseItem(mainViewModelRef, heightUtil.contentPadding)
        if (items.isNotEmpty()) {
            (items as MutableList<IconItem>).set(0, currentItem)
            if (screenManager.isCurrentScreen(this)) {
                screenManager.updateItemAt(0)
            }
        }
    }

    override fun onWidgetsChanged() {
        refresh()
    }

    /**
     * The title text depends on whether the home feed widget already has an item.
     */
    override val title: CharSequence? get() = context
        .getText(if (mainViewModelRef.feedManager.homeWidget.item != null) R.string.pref_favorites_widget_replace else R.string.pref_favorites_widget)

    fun onShow() {
    }

    companion object {
        fun openScreen(mainViewModel: MainViewModel) {
            val ctx = mainViewModel.context
            // In safe mode only a toast is shown, and no screen is created.
            if (ctx.packageManager.isSafeMode) {
                Toast.makeText(ctx, R.string.safemode_widget_error, Toast.LENGTH_SHORT).show()
            } else {
                mainViewModel.screenManager.showScreen(PrimaryWidgetPreviewScreen(mainViewModel))
            }
        }
    }
}
