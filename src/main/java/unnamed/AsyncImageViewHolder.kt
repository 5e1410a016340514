package unnamed

import android.graphics.drawable.Drawable
import android.view.View
import dralalio.launcher.core.MainViewModel
import kotlinx.coroutines.Job

/**
 * Holder with a header text and an icon that may load after binding. A new bind or load cancels
 * the load still pending for the item this holder showed before.
 */
open class AsyncImageViewHolder @JvmOverloads constructor(
    mainViewModel: MainViewModel,
    itemView: View,
    tileListener: TileListener,
    attachListeners: Boolean = true
) : TileAdapter.TileViewHolder(itemView, tileListener, mainViewModel, attachListeners) {

    private var job: Job? = null

    /** Shows the cached image; false when there is none yet. */
    fun trySetImage(image: Drawable?): Boolean {
        // Cancelling first keeps a late load from replacing the cached image shown now.
        job?.cancel()
        setImage(image)
        return image != null
    }

    fun setJob(job: Job) {
        // Only one load is tracked; the previous one is cancelled before it is replaced.
        this.job?.cancel()
        this.job = job
    }

    fun setImage(image: Drawable?) {
        // Does nothing when the holder has no icon view.
        iconImageView?.setImageDrawable(image)
    }
}
