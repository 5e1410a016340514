package unnamed

import android.view.GestureDetector
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.core.MainViewModel
import dralalio.launcher.scrollbar.AppListAdapter
import dralalio.launcher.scrollbar.HomeScreenLayoutManager
import dralalio.launcher.scrollbar.Scrollbar
import dralalio.launcher.scrollbar.ScrollbarHandle
import dralalio.launcher.scrollbar.ScrollbarView
import dralalio.launcher.scrollbar.SectionIndexer

/**
 * Binds the home activity's list to the screen manager's adapter, its layout manager with the
 * spring overscroll, the scrollbar and its handle, and the drag callback of the edit screen.
 */
class ScrollController(
        private val mainViewModel: MainViewModel,
        private val recyclerView: RecyclerView,
        private val scrollbarView: ScrollbarView,
        handle: ScrollbarHandle
) {
    /**
     * Null when the screen manager has no adapter; the list is then given none and shows nothing.
     */
    val adapter: AppListAdapter? = mainViewModel.screenManager.screenAdapter
    private val scrollbar = Scrollbar(recyclerView, scrollbarView, handle)
    private val touchHelper = mainViewModel.screenManager.dragHelper
    private var scrollLocked = false
    private var tempActivityOpened = false
    /**
     * The thumb follows the list offset, so the scrollbar view is redrawn on every scroll step.
     */
    private val onScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            scrollbarView.invalidate()
        }
    }

    init {
        // a pull past the end of the desktop's list (a swipe up on the desktop) opens all apps once the list is done scrolling
        val gestureHelper = GestureHelper(mainViewModel.context, GestureDetector.SimpleOnGestureListener()) { atTop ->
            if (!atTop && mainViewModel.screenManager.currentScreenId == 0) recyclerView.post { mainViewModel.screenManager.switchToScreen(1) }
        }
        recyclerView.layoutManager = HomeScreenLayoutManager(mainViewModel, scrollbarView, gestureHelper)
        // The edge effects come from the scrollbar view, which gives the spring overscroll.
        recyclerView.edgeEffectFactory = scrollbarView.createEdgeEffectFactory()
        recyclerView.adapter = adapter
        recyclerView.itemAnimator = HolderChangeAnimator()
        recyclerView.addOnScrollListener(onScrollListener)
        // Attached only after the adapter is set; release detaches it again by passing null.
        touchHelper.attachToRecyclerView(recyclerView)
        scrollbarView.scrollbar = scrollbar
        // release clears this back to null only while it still points here, so a newer controller
        // is not dropped.
        mainViewModel.scrollManager.scrollController = this
    }

    fun hasSections() = scrollbar.sections.isNotEmpty()

    fun setSections(sections: List<SectionIndexer.IndexSection>, animate: Boolean) {
        scrollbar.sections = sections
        // New sections change the thumb and labels, so the view is redrawn at once.
        scrollbarView.invalidate()
    }

    fun scrollToPosition(position: Int) {
        // A locked list also ignores scrolls asked for in code.
        if (!scrollLocked) recyclerView.smoothScrollToPosition(position)
    }

    fun scrollTo(viewHolder: RecyclerView.ViewHolder) {
        // NO_POSITION, for a holder that is unbound or waiting on an adapter update, is skipped.
        val position = viewHolder.adapterPosition
        if (position != RecyclerView.NO_POSITION) scrollToPosition(position)
    }

    /**
     * A locked list neither scrolls nor lets the scrollbar take touches.
     */
    fun setScrollLocked(locked: Boolean) {
        scrollLocked = locked
        // suppressLayout also stops layout passes and scrolling until the list is unlocked.
        recyclerView.suppressLayout(locked)
        updateScrollbarEnabled()
    }

    /**
     * While another activity is opened over the home screen the scrollbar takes no touches.
     */
    fun setTempActivityOpened(opened: Boolean) {
        tempActivityOpened = opened
        updateScrollbarEnabled()
    }

    private fun updateScrollbarEnabled() {
        // Either flag alone disables the scrollbar; it is enabled only when both are clear.
        scrollbarView.scrollbarEnabled = !scrollLocked && !tempActivityOpened
    }

    fun release() {
        if (mainViewModel.scrollManager.scrollController === this) {
            mainViewModel.scrollManager.scrollController = null
        }
        touchHelper.attachToRecyclerView(null)
        recyclerView.removeOnScrollListener(onScrollListener)
        // Dropping the adapter detaches its views, so the shared screen adapter is not left bound
        // to this list.
        recyclerView.adapter = null
        scrollbarView.scrollbar = null
    }
}
