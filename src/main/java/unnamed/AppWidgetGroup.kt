/*
 * Shows one app's widgets as a single tile in the widget preview screen, sorted by area so that
 * the largest widget sets both the tile's size and its preview image. Binding sizes the image view
 * at once, then loads the label, the count text and the drawables off the main thread and hands
 * them to the holder if it still exists. A tap either asks to create the only widget directly or
 * opens a screen listing all of them.
 */
package unnamed

import android.appwidget.AppWidgetProviderInfo
import android.content.pm.ApplicationInfo
import android.graphics.drawable.Drawable
import android.view.View
import dralalio.launcher.R
import dralalio.launcher.core.MainViewModel
import dralalio.launcher.scrollbar.ScrollSection
import dralalio.launcher.util.LauncherUtils
import dralalio.launcher.util.LayoutDimensions
import dralalio.launcher.util.logThrowable
import dralalio.launcher.util.LauncherUtils2
import dralalio.launcher.widget.WidgetPreviewViewHolder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.lang.ref.WeakReference
import kotlin.coroutines.CoroutineContext
import kotlin.math.max
import kotlin.math.min

class AppWidgetGroup(
    mainViewModel: MainViewModel,
    private val screen: PrimaryWidgetPreviewScreen,
    private val appInfo: ApplicationInfo,
    widgetInfoList: List<AppWidgetProviderInfo>,
) : IconItem(mainViewModel, 17), CoroutineScope {

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main

    private val scrollbarInfo: ScrollSection
    private val label = appInfo.loadLabel(screen.packageManager)
    val displayName = screen.previewHelper.normalize(label)
    /**
     * Sorted by descending area (see AreaComparator), so first() below is the largest widget; an
     * empty list makes first() throw.
     */
    private val widgetInfos = widgetInfoList.sortedWith(AreaComparator)
    private val largestWidgetInfo = widgetInfos.first()

    init {
        scrollbarInfo = ScrollSection.fromChar(displayName)
    }

    override val section: ScrollSection
        get() = scrollbarInfo

    override fun onItemClick(viewHolder: TileAdapter.TileViewHolder, view: View) {
        // With only one widget there is nothing to choose, so creation is requested at once.
        if (widgetInfos.size == 1) {
            mainViewModel.widgetManager.requestCreateWidget(largestWidgetInfo)
        } else {
            mainViewModel.screenManager.showScreen(WidgetListScreen(mainViewModel, widgetInfos))
        }
    }

    override fun bindViewHolder(viewHolder: TileAdapter.TileViewHolder) {
        viewHolder as WidgetPreviewViewHolder
        val height = largestWidgetInfo.minHeight * LayoutDimensions.density
        val width = largestWidgetInfo.minWidth * LayoutDimensions.density
        // a quarter of the widget height, enlarged by the aspect ratio of tall widgets
        val scaleFactor = height / max(width, 1f)
        // For example, 40dp wide and 110dp tall at density 2 gives 80 by 220 px and a factor of
        // 2.75, so 220 × 0.25 × 2.75 = 151.25; a wide widget keeps the plain quarter of its
        // height.
        val finalScaleHeight = height * 0.25 * max(1f, scaleFactor)

        val minHeight = screen.minHeight
        val scaledHeight = finalScaleHeight.toInt()
        val maxHeight = screen.maxHeight
        // This check comes before clamping, because max(min, min(x, max)) would quietly give min
        // when the bounds are swapped.
        if (maxHeight < minHeight) {
            throw ArithmeticException("max ($maxHeight) < min ($minHeight)")
        }
        LauncherUtils2.setViewHeight(viewHolder.iconImageView,
            max(minHeight, min(scaledHeight, maxHeight))
        )

        // The coroutine holds the view holder only weakly, so a holder dropped in the meantime is
        // not kept alive and simply gets no preview.
        val viewHolderRef = WeakReference(viewHolder)
        viewHolder.resetPreview()

        viewHolder.setJob(launch {
            val previewData = withContext(LauncherUtils.dispatcher) {
                val description =
                    context.resources.getQuantityString(R.plurals.widgets_amount, widgetInfos.size, widgetInfos.size)

                var previewDrawable: Drawable? = null
                try {
                    // Density 0 asks for the default density, and the widget icon is used when no
                    // preview image is declared; a load failure is logged and leaves the preview
                    // null.
                    previewDrawable = largestWidgetInfo.loadPreviewImage(context, 0)
                    if (previewDrawable == null) {
                        previewDrawable = largestWidgetInfo.loadIcon(context, 0)
                    }
                } catch (e: Exception) {
                    e.logThrowable()
                }

                PreviewData(label, description, previewDrawable, appInfo.loadIcon(screen.packageManager))
            }

            // This runs back on Main, the scope's context, so the views can be touched safely.
            viewHolderRef.get()?.apply {
                setPreview(previewData.appName, previewData.description, previewData.previewIcon, previewData.appIcon)
            }
        })
    }

    private class PreviewData(
        val appName: CharSequence,
        val description: CharSequence,
        val previewIcon: Drawable?,
        val appIcon: Drawable?,
    )

    private object AreaComparator : Comparator<AppWidgetProviderInfo> {
        override fun compare(o1: AppWidgetProviderInfo, o2: AppWidgetProviderInfo): Int {
            // The operands are reversed so that the larger area sorts first.
            return o2.minWidth * o2.minHeight - o1.minWidth * o1.minHeight
        }
    }
}
