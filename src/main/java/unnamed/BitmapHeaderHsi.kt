/*
 * Shows an app's label and icon as a header tile. The label is loaded and normalized once at
 * construction, and that normalized label also sets the scroll section. bindViewHolder sets the
 * text right away. It then loads the icon on LauncherUtils.dispatcher and applies it back on the
 * main thread.
 */
package unnamed

import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import dralalio.launcher.core.MainViewModel
import dralalio.launcher.scrollbar.ScrollSection
import dralalio.launcher.util.LauncherUtils
import java.lang.ref.WeakReference
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class BitmapHeaderHsi(mainViewModel: MainViewModel, private val packageManager: PackageManager, private val appInfo: ApplicationInfo, textNormalizer: LabelProvider) : IconItem(mainViewModel, 24), CoroutineScope {

    private val label = appInfo.loadLabel(packageManager)
    val normalizedLabel = textNormalizer.normalize(label) // get the normalized label
    private val scrollbarSettings = ScrollSection.fromChar(normalizedLabel)

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main // main thread

    override val section: ScrollSection
        get() = scrollbarSettings

    override fun bindViewHolder(viewHolder: TileAdapter.TileViewHolder) {
        val holder = viewHolder as AsyncImageViewHolder
        val holderRef = WeakReference(holder) // weak reference to the holder, read once the icon is loaded

        holder.headerTextView.text = label

        // The coroutine runs on Main through coroutineContext, and its job is handed to the holder
        // through setJob. The icon is applied only if the holder has not been garbage-collected by
        // then.
        holder.setJob(launch {
            val drawable = withContext(LauncherUtils.dispatcher) {
                appInfo.loadIcon(packageManager)
            }
            holderRef.get()?.setImage(drawable)
        })
    }
}
