package dralalio.launcher.scrollbar

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatTextView

/**
 * The bubble beside the scrollbar that shows the section under the finger while it drags.
 */
class ScrollbarHandle @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
        AppCompatTextView(context, attrs) {

    fun show(label: CharSequence, centerY: Float) {
        text = label
        // Centres the bubble on the finger. Before its first layout height is 0, so its top sits
        // at the finger.
        translationY = centerY - height / 2f
        visibility = View.VISIBLE
    }

    fun hide() {
        // INVISIBLE keeps the bubble laid out, so its height is known for centring in show.
        visibility = View.INVISIBLE
    }
}
