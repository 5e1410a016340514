/*
 * Fills a picker row's texts, preview and app icon in one call to setPreview. The preview image
 * goes through the base holder's setImage, while the app icon goes straight into its view.
 */
package dralalio.launcher.widget

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import dralalio.launcher.R
import dralalio.launcher.core.MainViewModel
import unnamed.AsyncImageViewHolder
import unnamed.TileListener

/**
 * Holder of a widget picker row: the app's name and icon, a description and the widget preview.
 */
open class WidgetPreviewViewHolder(mainViewModel: MainViewModel, itemView: View, tileListener: TileListener) :
    AsyncImageViewHolder(mainViewModel, itemView, tileListener) {
    private val descriptionView: TextView = itemView.findViewById(R.id.description_text_view)
    private val appIconView: ImageView = itemView.findViewById(R.id.app_icon_view)

    /**
     * Empty texts and null images clear every field of a reused row.
     */
    fun resetPreview() = setPreview("", "", null, null)

    fun setPreview(appName: CharSequence, description: CharSequence, preview: Drawable?, appIcon: Drawable?) {
        headerTextView.text = appName
        descriptionView.text = description
        setImage(preview)
        appIconView.setImageDrawable(appIcon)
    }
}
