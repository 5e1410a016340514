/*
 * Base for factories that build a Screen for a HomeActivity around a shared MainViewModel;
 * subclasses may report being expandable, which defaults to false.
 */
package unnamed

import dralalio.launcher.core.MainViewModel
import dralalio.launcher.ui.HomeActivity

abstract class ScreenProvider(
        private val mainViewModel: MainViewModel
) {

    protected fun getMainViewModel(): MainViewModel {
        return mainViewModel
    }

    abstract fun createScreen(activity: HomeActivity): Screen

    open fun isExpandable(): Boolean {
        return false
    }

}
