package dralalio.launcher.details

import android.graphics.drawable.Drawable

/**
 * Something the details sheet can show as its header: a title and an icon that may load later.
 */
interface DetailsItem {
    val title: CharSequence?
    val isIconReady: Boolean
    val image: Drawable?
    fun loadIcon(): Drawable?
}
