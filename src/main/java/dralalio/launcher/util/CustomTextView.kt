/*
 * A text view that applies the font manager's typeface at construction and keeps the default when
 * none is returned. Both shorter constructors delegate here, so every inflation path runs the
 * check.
 */
package dralalio.launcher.util

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import dralalio.launcher.core.LauncherApplication

internal open class CustomTextView : AppCompatTextView {
    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        // set a custom typeface if selected
        val typeface = LauncherApplication[context].fontManager.getTypeface()
        if (typeface != null) {
            setTypeface(typeface)
        }
    }
}
