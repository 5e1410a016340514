/*
 * Provides an expandable screen that, for a home activity, is a usage dialog bound to this
 * provider and its view model.
 */
package unnamed

import dralalio.launcher.core.MainViewModel
import dralalio.launcher.ui.HomeActivity

class DebugAction(mainViewModel: MainViewModel) : ScreenProvider(mainViewModel) {

  override fun isExpandable() : Boolean { return true }

  override fun createScreen(homeActivity: HomeActivity) : Screen =
      UsageDialog(getMainViewModel(), homeActivity, this)

}
