package dralalio.launcher.scrollbar

import android.graphics.Canvas
import android.graphics.Paint
import android.view.MotionEvent
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.R

/**
 * The scrollbar drawn along the end edge of the [ScrollbarView]: a track, a thumb that follows the
 * list, and dragging on it jumps the list (to the section under the finger when the screen has
 * index sections, shown in the handle).
 */
class Scrollbar(
    private val recyclerView: RecyclerView,
    private val view: ScrollbarView,
    private val handle: ScrollbarHandle
) {
    private val barWidth = view.resources.getDimension(R.dimen.scrollbar_width_home)
    private val touchWidth = view.resources.getDimension(R.dimen.scrollbar_touch_width_home)
    private val thumbPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(view.context, R.color.scrollbar_thumb_home)
    }
    private val trackPaint = Paint().apply {
        color = ContextCompat.getColor(view.context, R.color.scrollbar_track_home)
    }
    private var width = view.width
    private var height = view.height
    private var dragging = false

    /**
     * The index sections of the current screen; those without a list position are skipped.
     */
    var sections: List<SectionIndexer.IndexSection> = emptyList()
        set(value) {
            field = value.filter { !it.isHeader() }
        }

    /**
     * The content must be taller than the visible part. Otherwise no bar is drawn and no touch is
     * taken. This also keeps range minus extent above zero in draw.
     */
    private val isScrollable: Boolean
        get() = recyclerView.computeVerticalScrollRange() > recyclerView.computeVerticalScrollExtent()

    fun updateBounds(w: Int, h: Int, oldw: Int, oldh: Int) {
        width = w
        height = h
    }

    /**
     * The touch strip runs touchWidth wide from the end edge.
     */
    fun isTrackHit(x: Float) = isScrollable && x >= width - touchWidth

    /**
     * Thumb hits reach three bar widths in from the end edge.
     */
    fun isThumbHit(x: Float) = isScrollable && x >= width - barWidth * 3

    fun draw(canvas: Canvas) {
        // There is nothing to draw before the view has been laid out.
        if (!isScrollable || height == 0) return
        val range = recyclerView.computeVerticalScrollRange().toFloat()
        val extent = recyclerView.computeVerticalScrollExtent().toFloat()
        val offset = recyclerView.computeVerticalScrollOffset().toFloat()
        val left = width - barWidth
        canvas.drawRect(left, 0f, width.toFloat(), height.toFloat(), trackPaint)
        // The thumb is as tall as the visible share of the list, and at least as tall as wide.
        val thumbHeight = (height * extent / range).coerceAtLeast(barWidth * 4)
        // The thumb travels over the height less its own. With height 1000, thumb 200 and offset
        // halfway through range minus extent, top is 400. The clamp keeps it inside during
        // overscroll.
        val top = (height - thumbHeight) * (offset / (range - extent)).coerceIn(0f, 1f)
        canvas.drawRect(left, top, width.toFloat(), top + thumbHeight, thumbPaint)
    }

    /**
     * Returns true while the touch belongs to the scrollbar.
     */
    fun onTouch(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Only a down inside the touch strip starts a drag; moves after a down elsewhere
                // are left to the list.
                dragging = isTrackHit(event.x)
                if (dragging) scrollToFraction(event.y)
            }
            MotionEvent.ACTION_MOVE -> if (dragging) scrollToFraction(event.y)
            // Up or cancel always ends the drag and hides the handle; the event is consumed only
            // if a drag was running.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                val wasDragging = dragging
                dragging = false
                handle.hide()
                return wasDragging
            }
        }
        return dragging
    }

    private fun scrollToFraction(y: Float) {
        // A finger above or below the view clamps to the first or last target.
        val fraction = (y / height).coerceIn(0f, 1f)
        val layoutManager = recyclerView.layoutManager as? LinearLayoutManager ?: return
        if (sections.isNotEmpty()) {
            // A fraction of 1 picks the last section. With 5 sections, a finger at 60% picks index
            // (0.6 × 4).toInt() = 2.
            val section = sections[(fraction * (sections.size - 1)).toInt()]
            // The index is the first item after the section's header row.
            layoutManager.scrollToPositionWithOffset((section.getIndex() - 1).coerceAtLeast(0), 0)
            handle.show(section.getSection().getLabel(), y)
        } else {
            val count = recyclerView.adapter?.itemCount ?: return
            // With 101 items, half height goes to position 50. With no items the result is raised
            // to 0.
            layoutManager.scrollToPositionWithOffset((fraction * (count - 1)).toInt().coerceAtLeast(0), 0)
        }
        // Redraws so the thumb follows the new position.
        view.invalidate()
    }
}
