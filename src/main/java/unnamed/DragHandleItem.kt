/*
 * A list item for a drag handle. Tapping the handle bounces the row vertically with a spring and
 * shows a tutorial toast. Tapping elsewhere on items whose info type is 0 or 1 shows a short
 * edit-mode hint instead.
 */
package unnamed

import android.view.View
import android.view.ViewConfiguration
import android.widget.Toast
import androidx.dynamicanimation.animation.DynamicAnimation
import androidx.dynamicanimation.animation.SpringAnimation
import androidx.dynamicanimation.animation.SpringForce
import dralalio.launcher.R
import dralalio.launcher.core.MainViewModel

class DragHandleItem(
    mainViewModel: MainViewModel,
    itemInfo: ItemInfo
) : ItemInfoHsi(mainViewModel, 11, itemInfo) {

    /**
     * The spring rests at translation 0. A damping ratio of 0.5 lets the row overshoot before it
     * settles, and a stiffness of 150 gives a soft pull back.
     */
    private val nudgeSpring: SpringForce = SpringForce(0F).apply {
        setDampingRatio(0.5f)
        setStiffness(150f)
    }

    override fun onItemClick(viewHolder: TileAdapter.TileViewHolder, v: View) {
        if (v.id == R.id.drag_handle) {
            SpringAnimation(viewHolder.itemView, DynamicAnimation.TRANSLATION_Y).apply {
                setSpring(nudgeSpring)
                val viewConfig = ViewConfiguration.get(mainViewModel.context)
                // Launches the row at ten times the minimum fling velocity from offset 0, so the
                // spring throws it out and draws it back to rest.
                setStartVelocity(10 * viewConfig.scaledMinimumFlingVelocity.toFloat())
                setStartValue(0F)
                start()
            }

            Toast.makeText(context, R.string.tutorial_drag_handle, Toast.LENGTH_LONG)
                .show()
        } else if (item.infoType == 0 || item.infoType == 1) {
            Toast.makeText(
                context,
                context.getString(R.string.edit_mode_tap_explanation),
                Toast.LENGTH_SHORT
            )
                .show()
        }
    }

    companion object

}
