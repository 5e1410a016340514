package dralalio.launcher.imported

import android.appwidget.AppWidgetHostView
import android.content.Context
import dralalio.launcher.widget.WidgetViewHolder

/**
 * The view of a hosted app widget; a long press on it is the long press of the tile holding it.
 */
open class HostedWidgetView(context: Context) : AppWidgetHostView(context) {
    private var widgetViewHolder: WidgetViewHolder? = null

    fun setWidgetViewHolder(holder: WidgetViewHolder) {
        widgetViewHolder = holder
        // A long press on the widget runs the long-press handling of the holder's tile view.
        setOnLongClickListener { holder.itemView.performLongClick() }
    }
}
