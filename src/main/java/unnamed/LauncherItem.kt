/*
 * Base for app-component entries: it derives the AppKey from the component's package and user,
 * binds the label at construction, and cannot be opened, since canLaunch is false and open throws
 * UnsupportedOperationException.
 */
package unnamed

import android.os.Bundle
import android.view.View
import dralalio.launcher.core.MainViewModel
import dralalio.launcher.savesystem.sql.PageKey
import dralalio.launcher.scrollbar.ScrollManager
import dralalio.launcher.util.AppKey
import dralalio.launcher.util.ComponentKey

abstract class LauncherItem(
        mainViewModel: MainViewModel, key: ComponentKey, label: CharSequence, uid: Int
) : ItemInfo(mainViewModel, AppKey(key.packageName, key.userHandle), PageKey(uid, 4)) {
    val componentKey = key

    init {
        setLabel(uid, label)
    }

    /**
     * Rebinds with the given uid, the label as a plain String, a fixed "#" and no scroll section;
     * it can be called again to relabel.
     */
    fun setLabel(uid: Int, label: CharSequence) {
        val newLabel = label.toString()
        bind(
            uid, newLabel, "#", null, 0, ScrollManager.SECTION_NONE, 0, 0
        )
    }

    override fun open(v: View?, target: IconItem?, optionsBundle: Bundle?) {
        throw UnsupportedOperationException()
    }

    override val canLaunch: Boolean
        get() = false
}
