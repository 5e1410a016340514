package unnamed

import android.view.View
import android.view.ViewConfiguration
import android.widget.Toast
import dralalio.launcher.R
import dralalio.launcher.core.MainViewModel

class DragHandleItem(
    mainViewModel: MainViewModel,
    itemInfo: ItemInfo
) : InfoItem(mainViewModel, 11, itemInfo) {

    /**
     * Spring resting at 0 for the nudge played when the drag handle is tapped.
     */
    private val springAnimation: SpringForce = SpringForce(0F).apply {
        a(0.5f)
        c(150f)
    }

    override fun onViewClick(viewHolder: ItemAdapter.ViewHolder, v: View) {
        if (v.id == R.id.drag_handle) {
            // A tap on the handle does not drag; it gives the content a short bounce and shows the
            // tutorial hint instead.
            SpringAnimation(viewHolder.contentView, DynamicAnimation.n).apply {
                a(springAnimation)
                val viewConfig = ViewConfiguration.get(mainViewModel.context)
                // Start velocity is ten times the device's minimum fling velocity, so the bounce
                // scales with screen density.
                e(10 * viewConfig.scaledMinimumFlingVelocity.toFloat())
                f(0F)
            }

            Toast.makeText(context, R.string.tutorial_drag_handle, Toast.LENGTH_LONG)
                .show()
        } else if (itemInfo.type == 0 || itemInfo.type == 1) {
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
