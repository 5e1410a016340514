package unnamed

import dralalio.launcher.core.MainViewModel

/**
 * Redraws the glance row (the clock row of the desktop) when its weather preview changes.
 */
class AtAGlanceManager(private val mainViewModel: MainViewModel) {
    /**
     * Each call replaces the clock row on the home screen.
     */
    fun requestUpdate() {
        mainViewModel.screenManager.homeScreen.replaceClock()
    }
}
