package dralalio.launcher.scrollbar

import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import dralalio.launcher.core.MainViewModel
import unnamed.ScreenBase
import unnamed.ScrollController

/**
 * Joins the screens to the scrollbar: the current screen's index sections go to the scrollbar of
 * the attached [ScrollController], and the non-letter sections get their marker drawables here.
 */
class ScrollManager {
    private lateinit var mainViewModel: MainViewModel

    /**
     * Set by the ScrollController of the home activity while it exists.
     */
    var scrollController: ScrollController? = null

    /**
     * The section of the settings rows that close a list.
     */
    val settingsSection = ScrollSection(TYPE_SETTINGS)

    /**
     * False while no controller is attached.
     */
    val isScrollbarVisible: Boolean
        get() = scrollController?.hasSections() == true

    fun attach(mainViewModel: MainViewModel) {
        this.mainViewModel = mainViewModel
    }

    /**
     * Hands the screen's index sections to the scrollbar when the screen is the current one.
     */
    fun attachItem(screen: ScreenBase, animate: Boolean) {
        // attach must have run first, or this throws. Sections of a screen that is not current are
        // dropped, so an update from another screen never replaces the visible scrollbar.
        if (mainViewModel.screenManager.isCurrentScreen(screen)) {
            scrollController?.setSections(screen.scrollbarItems, animate)
        }
    }

    fun scrollTo(index: Int) {
        scrollController?.scrollToPosition(index)
    }

    /**
     * A round marker for the section types that have no letter; each type its own colour.
     */
    fun getSectionDrawable(type: Int): Drawable = GradientDrawable().apply {
        shape = GradientDrawable.OVAL
        // Types outside the table are clamped to its ends: a negative type gets the first colour,
        // any above 4 the last.
        setColor(SECTION_COLORS[type.coerceIn(0, SECTION_COLORS.size - 1)])
        // 8 dp in pixels: at density 2.0 the marker is 16 × 16 px.
        val size = (8 * mainViewModel.context.resources.displayMetrics.density).toInt()
        setSize(size, size)
    }

    companion object {
        /**
         * 4 is the last index of SECTION_COLORS.
         */
        private const val TYPE_SETTINGS = 4
        private val SECTION_COLORS = intArrayOf(0xFF9E9E9E.toInt(), 0xFFFFC107.toInt(), 0xFF4CAF50.toInt(), 0xFFFFFFFF.toInt(), 0xFF2196F3.toInt())

        /**
         * The section of items that sort under no index entry.
         */
        @JvmField
        val SECTION_NONE = ScrollSection(0)
    }
}
