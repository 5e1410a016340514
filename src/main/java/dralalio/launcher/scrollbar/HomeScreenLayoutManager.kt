/*
 * Vertical LinearLayoutManager that passes scroll distance the list cannot consume to
 * ScrollbarView as a visual overscroll offset. Each scrollVerticallyBy call takes one of two
 * paths. One scrolls the list and stores the unconsumed part in overscrollRemainder, then reports
 * it to GestureHelper and the view. The other, taken while the remainder and the shown offset have
 * opposite signs, moves only the offset.
 */
package dralalio.launcher.scrollbar

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.core.MainViewModel
import unnamed.GestureHelper

class HomeScreenLayoutManager(
    mainViewModel: MainViewModel,
    private val scrollbarView: ScrollbarView,
    private val gestureHelper: GestureHelper
) : LinearLayoutManager(mainViewModel.context, VERTICAL, false) {
    private var overscrollRemainder = 0

    override fun supportsPredictiveItemAnimations(): Boolean = false

    /**
     * Example: near the bottom, dy 30 scrolls 10, so the remainder is 20 and the offset becomes
     * -20; a following dy of -15 takes the first branch and moves the offset to -5 while the list
     * stays still.
     */
    override fun scrollVerticallyBy(dy: Int, recycler: RecyclerView.Recycler, state: RecyclerView.State): Int {
        val scrolled: Int
        // the shown overscroll points the other way than the last remainder: move it instead of the list
        val preventInvalidOverscrollState =
            overscrollRemainder != 0
            && scrollbarView.overscroll != 0F
            && !(overscrollRemainder < 0 && scrollbarView.overscroll < 0F)
            && !(overscrollRemainder > 0 && scrollbarView.overscroll >= 0F)

        if (preventInvalidOverscrollState) {
            scrollbarView.setOverscroll(dy)
            // The remainder is left unchanged here, so later drags keep going to the offset until
            // it reaches exactly 0 or changes sign.
            scrolled = super.scrollVerticallyBy(0, recycler, state)
        } else {
            scrolled = super.scrollVerticallyBy(dy, recycler, state)
            overscrollRemainder = dy - scrolled
            if (overscrollRemainder != 0) {
                // Passes true when the unconsumed delta is negative, i.e. when scrolling up past
                // the start of the list.
                gestureHelper.onOverscrollRemainder(overscrollRemainder < 0)
                scrollbarView.setOverscroll(overscrollRemainder)
            }
        }
        return scrolled
    }

}
