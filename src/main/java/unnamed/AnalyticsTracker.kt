package unnamed

import dralalio.launcher.core.MainViewModel

/**
 * Joins the analytics event log to the launcher once every part exists.
 */
class AnalyticsTracker {
    /**
     * Reading this before attach throws UninitializedPropertyAccessException.
     */
    private lateinit var mainViewModel: MainViewModel

    /**
     * A later call replaces the model set by an earlier one.
     */
    fun attach(mainViewModel: MainViewModel) {
        this.mainViewModel = mainViewModel
    }
}
