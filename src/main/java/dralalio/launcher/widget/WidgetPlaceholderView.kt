package dralalio.launcher.widget

import android.view.Gravity
import android.widget.TextView
import dralalio.launcher.R
import dralalio.launcher.core.MainViewModel
import dralalio.launcher.imported.HostedWidgetView

/**
 * Stands in the widget's place while it is not bound or configured yet.
 */
class WidgetPlaceholderView(mainViewModel: MainViewModel) : HostedWidgetView(mainViewModel.context) {
    init {
        // The text fills the view and is centred, so the placeholder takes the widget's full size.
        addView(TextView(context).apply {
            setText(R.string.widget_placeholder_text)
            gravity = Gravity.CENTER
        }, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }
}
