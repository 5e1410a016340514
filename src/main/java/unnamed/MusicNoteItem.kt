/*
 * List item that shows a shadowed music note icon, caching the drawable between binds and
 * rebuilding it when the music note setting flips.
 */
package unnamed

import android.widget.ImageView
import dralalio.launcher.R
import dralalio.launcher.core.MainViewModel
import dralalio.launcher.util.BlurShadowDrawable

class MusicNoteItem(mainViewModel: MainViewModel, section: Int, itemInfo: ItemInfo) : BaseListItem(mainViewModel, 25, 6, section, itemInfo) {
    private var musicNoteEnabled = false
    private var musicDrawable: BlurShadowDrawable? = null

    override fun bindViewHolder(viewHolder: TileAdapter.TileViewHolder) {
        super.bindViewHolder(viewHolder)
        val view = (viewHolder as IconViewHolder).iconImageView
        // Rebuild the cached drawable when the setting has changed
        if (musicNoteEnabled != mainViewModel.settings.isMusicNoteEnabled) {
            musicNoteEnabled = mainViewModel.settings.isMusicNoteEnabled
            musicDrawable = null
        }
        // The theme shadow is applied once, when the drawable is created. The result is cached so
        // later binds reuse it until the setting changes.
        val drawable = musicDrawable ?: BlurShadowDrawable(view.context.getDrawable(R.drawable.ic_outline_music_note_on_wallpaper_24px)).apply {
            applyThemeShadow(view.context)
            musicDrawable = this
        }
        view.setImageDrawable(drawable)
    }
}
