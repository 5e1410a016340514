package unnamed

import dralalio.launcher.core.MainViewModel
import dralalio.launcher.ui.HomeActivity
import dralalio.launcher.util.DialogUtil

/**
 * The debug usage screen ("2019" command): shows the usage dump dialog and is done.
 */
class UsageDialog(mainViewModel: MainViewModel, homeActivity: HomeActivity, provider: ScreenProvider) :
    Screen(mainViewModel, homeActivity, provider) {
    init {
        DialogUtil.showUsageDump(mainViewModel, homeActivity)
        // The dialog stands on its own, so the screen asks to close as soon as it opens.
        requestDismiss()
    }
}
