/*
 * Screen base whose rebuilds run as coroutines on the main dispatcher instead of synchronously.
 * shouldUpdate cancels any pending rebuild and launches updateHSIListAndScrollbarAsync. It
 * attaches the result to the scrollbar only if that job was not cancelled meanwhile, and it always
 * returns false. load and refresh both go through shouldUpdate, and unregisterListener cancels the
 * job.
 */
package unnamed

import dralalio.launcher.core.MainViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

/**
 * same as [AbstractUpdatableItem], but with async updating
 */
abstract class UpdateAllAsyncScreen(
        mainViewModel: MainViewModel,
        type: Int,
        showToolbarAlwaysOnScroll: Array<Int> = arrayOf()
) : AbstractUpdatableItem(mainViewModel, type, showToolbarAlwaysOnScroll), CoroutineScope {
    private var job: Job? = null

    final override fun shouldUpdate(): Boolean {
        job?.cancel()
        job = launch {
            updateHSIListAndScrollbarAsync()

            // A newer rebuild or unregister cancelled this job, so its results are not attached.
            if (!isActive) {
                return@launch
            }
            attachToScrollbar()
            job = null
        }
        return false
    }

    abstract suspend fun updateHSIListAndScrollbarAsync()

    /**
     * Rebuilds the list in the background and attaches it when done.
     */
    open fun refresh() {
        shouldUpdate()
    }

    override fun load() = refresh()

    protected fun cancelJob() {
        job?.cancel()
        job = null
    }

    override val coroutineContext: CoroutineContext
        get() = kotlinx.coroutines.Dispatchers.Main

    override fun unregisterListener() {
        super.unregisterListener()
        cancelJob()
    }
}
