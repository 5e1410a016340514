package unnamed

import dralalio.launcher.ui.HomeActivity
import java.lang.ref.WeakReference

/**
 * Shows the screens that ScreenProviders build (dialogs, menus) on the attached home activity.
 */
class DataCollector {

    /**
     * Held weakly so a destroyed activity is not kept alive. The reference is empty until attach.
     */
    private var activity = WeakReference<HomeActivity>(null)
    private var current: ScreenProvider? = null

    fun attach(homeActivity: HomeActivity) {
        activity = WeakReference(homeActivity)
    }

    /**
     * Does nothing while no home activity is attached.
     */
    fun dispatch(provider: ScreenProvider) {
        val homeActivity = activity.get() ?: return
        // Set before createScreen, so currentDialog already returns it while the screen is built.
        current = provider
        provider.createScreen(homeActivity)
    }

    /**
     * The provider of the screen shown last.
     */
    fun currentDialog(): ScreenProvider? = current
}
