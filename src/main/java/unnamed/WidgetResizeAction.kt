package unnamed

import dralalio.launcher.core.MainViewModel
import dralalio.launcher.ui.HomeActivity

/**
 * Opens the resize dialog of the home widget and the favourites' top padding.
 */
class WidgetResizeAction(mainViewModel: MainViewModel) : ScreenProvider(mainViewModel) {
    /**
     * Each call makes a new ResizeDialog, with this action passed in as its provider.
     */
    override fun createScreen(activity: HomeActivity): Screen = ResizeDialog(getMainViewModel(), activity, this)
}
