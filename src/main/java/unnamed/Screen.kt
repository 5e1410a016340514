package unnamed

import dralalio.launcher.core.MainViewModel
import dralalio.launcher.ui.HomeActivity

/**
 * Base of the dialog-like screens a [ScreenProvider] builds over the home activity (the weather
 * dialog, the usage dialog, the resize dialog). The activity holds the shown one as its pending
 * menu until it is dismissed.
 */
abstract class Screen(
        protected val mainViewModel: MainViewModel,
        protected val homeActivity: HomeActivity,
        val provider: ScreenProvider
) {
    init {
        // Base init runs before subclass properties are set, so setPendingMenu must not call back
        // into subclass members.
        homeActivity.setPendingMenu(this)
    }

    /**
     * Closes the screen's views; subclasses animate them away.
     */
    open fun dismiss() = Unit

    open fun onDismissed() = Unit

    open fun onResume() = Unit

    /**
     * Dismisses this screen and forgets it as the activity's pending menu.
     */
    fun requestDismiss() {
        // Clears the slot only while it still points here, so a newer screen shown since is kept.
        if (homeActivity.pendingMenu === this) {
            homeActivity.pendingMenu = null
        }
        // dismiss runs before onDismissed, so the callback sees the views already closing.
        dismiss()
        onDismissed()
    }
}
