/*
 * Builds its tile list off the main thread. Each provider becomes a preview tile in a
 * SectionIndexer, whose tiles and sections then replace the screen's items and scrollbar. A tile
 * binds to a header holder showing the preview image, or the icon when there is none, and a tap
 * asks the widget manager to create that widget.
 */
package unnamed

import android.appwidget.AppWidgetProviderInfo
import android.view.View
import dralalio.launcher.core.MainViewModel
import dralalio.launcher.scrollbar.SectionIndexer
import dralalio.launcher.util.LauncherUtils
import kotlinx.coroutines.withContext

/**
 * The widgets of one app, each with its preview; a tap adds it as the home widget.
 */
class WidgetListScreen(mainViewModel: MainViewModel, private val widgetInfos: List<AppWidgetProviderInfo>) :
    UpdateAllAsyncScreen(mainViewModel, 15) {

    /**
     * The title is the first provider's label; with an empty list it is null.
     */
    override val title: CharSequence?
        get() = widgetInfos.firstOrNull()?.loadLabel(context.packageManager)

    override suspend fun updateHSIListAndScrollbarAsync() {
        // withContext returns the built indexer, so items and scrollbarItems are set back in the
        // calling coroutine's context.
        val indexer = withContext(LauncherUtils.dispatcher) {
            SectionIndexer(mainViewModelRef, widgetInfos.size).apply {
                widgetInfos.forEach { addHsi(WidgetPreviewItem(mainViewModelRef, it)) }
            }
        }
        items = indexer.getHsiList()
        scrollbarItems = indexer.getIndexSections()
    }

    private class WidgetPreviewItem(mainViewModel: MainViewModel, private val info: AppWidgetProviderInfo) :
        IconItem(mainViewModel, 16) {
        private val label = info.loadLabel(context.packageManager)

        override fun bindViewHolder(viewHolder: TileAdapter.TileViewHolder) {
            (viewHolder as HeaderViewHolder).setHeaderText(label,
                info.loadPreviewImage(context, 0) ?: info.loadIcon(context, 0))
        }

        override fun onItemClick(viewHolder: TileAdapter.TileViewHolder, v: View) {
            mainViewModel.widgetManager.requestCreateWidget(info)
        }
    }
}
