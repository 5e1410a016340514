package unnamed

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import dralalio.launcher.core.MainViewModel
import dralalio.launcher.savesystem.sql.PageKey
import dralalio.launcher.scrollbar.ScrollSection
import dralalio.launcher.util.AppKey
import ninja.sesame.lib.bridge.v1.SesameShortcut

/**
 * A shortcut that Sesame knows (search results, the shortcut list). Its details sheet offers to
 * pin it (ShortcutManager.pinSesameShortcut); a tap runs its first action.
 */
class SesameShortcutItem(mainViewModel: MainViewModel, val sesameShortcut: SesameShortcut, index: Int) :
    ItemInfo(mainViewModel, AppKey(sesameShortcut.packageName ?: "", null), PageKey(index, 3)) {

    init {
        // The label is lowercased for matching and the icon is left null; loadIcon supplies it
        // later.
        bind(index, sesameShortcut.plainLabel, sesameShortcut.plainLabel.lowercase(), null, 0,
            ScrollSection.fromChar(sesameShortcut.plainLabel), 0, 0)
    }

    /**
     * A shortcut with no actions cannot launch.
     */
    override val canLaunch: Boolean get() = sesameShortcut.actions.isNotEmpty()

    /**
     * Null when there is no icon uri or the resolver gives no stream; the stream is closed after
     * decoding.
     */
    override fun loadIcon(): Drawable? = sesameShortcut.iconUri?.let { uri ->
        context.contentResolver.openInputStream(uri)?.use { Drawable.createFromStream(it, null) }
    }

    override fun open(view: View?, item: IconItem?, opts: Bundle?) {
        mainViewModel.shortcutManager.runSesameShortcut(sesameShortcut)
    }
}
