/*
 * Finds the media tile's content text, play button and icons once, when the holder is created. It
 * then routes the three transport buttons through the tile listener, so the bound item's click
 * handling decides what each one does.
 */
package unnamed

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import dralalio.launcher.R
import dralalio.launcher.core.MainViewModel

/**
 * Holder of the media session tile (view type 6): artwork, title, subtitle and the transport
 * buttons, whose clicks reach the item's onItemClick.
 */
class MediaViewHolder(itemView: View, tileListener: TileListener, launcher: MainViewModel) :
    TileAdapter.TileViewHolder(itemView, tileListener, launcher) {
    /**
     * Each of these ids must be in the layout, since a missing view fails the non-null assignment
     * when the holder is built.
     */
    val contentTextView: TextView = itemView.findViewById(R.id.content_text_view)
    val playButton: ImageView = itemView.findViewById(R.id.action_play)
    /**
     * Both icons are loaded once per holder, so binding can swap the play button's image without
     * further lookups. Either may be null.
     */
    val playIcon: Drawable? = ContextCompat.getDrawable(itemView.context, R.drawable.ic_play_media)
    val pauseIcon: Drawable? = ContextCompat.getDrawable(itemView.context, R.drawable.ic_pause_media)

    init {
        // Each button is passed with this holder, so the click handler receives the exact view
        // clicked and can tell play, next and previous apart.
        tileListener.attachClickListener(this, playButton)
        tileListener.attachClickListener(this, itemView.findViewById(R.id.action_skip_next))
        tileListener.attachClickListener(this, itemView.findViewById(R.id.action_skip_prev))
    }
}
