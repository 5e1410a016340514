package unnamed

import android.app.Activity
import androidx.lifecycle.MutableLiveData
import dralalio.launcher.core.MainViewModel
import dralalio.launcher.util.LauncherUtils

/**
 * Whether an activity opened over the home screen (the default-home chooser) is in front instead
 * of the home activity; while one is, the home list's scrollbar takes no touches.
 */
class TempActivities(private val mainViewModel: MainViewModel) {
    val tempActivityOpened = MutableLiveData<Boolean>()

    fun setActive(homeActive: Boolean) {
        // True while home is not in front. Before the first call, the value is null, not false.
        tempActivityOpened.value = !homeActive
    }

    /**
     * Opens the system's default-home selector.
     */
    fun openSelector(activity: Activity) {
        // The system selector is opened through the view model.
        LauncherUtils.openHomeSettings(mainViewModel)
    }
}
