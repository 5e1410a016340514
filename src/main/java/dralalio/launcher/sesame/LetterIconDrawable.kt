package dralalio.launcher.sesame

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import androidx.core.content.ContextCompat
import dralalio.launcher.R

/** A [Drawable] that draws a single letter, colored with [textColor], on top of a circle. */
class LetterIconDrawable(
    context: Context,
    letter: Char,
    textColor: Int = ContextCompat.getColor(context, R.color.on_background_light),
    bgColor: Int = ContextCompat.getColor(context, R.color.grey_100)
) : ColoredCircleDrawable(context, bgColor) {
    /** The text to draw, just the one character */
    private val text = letter.toString()

    /** The paint used to draw the [text], based on the [textColor] */
    private val textPaint = Paint().apply {
        color = textColor
        isAntiAlias = true
    }

    /** The x coordinate of the text, that ensures that it is drawn in the center of the circle */
    private var textX: Float = 0f

    /** The y coordinate of the text, that ensures that it is drawn in the center of the circle */
    private var textY: Float = 0f

    override fun updateGeometry(bounds: Rect) {
        super.updateGeometry(bounds)
        val size = bounds.width()
        // Text height is two thirds of the width. 48 px gives 32 px.
        textPaint.textSize = size * TEXT_SIZE_RATIO
        // Shifts left by half the measured glyph width to centre it horizontally.
        textX = centerX - (textPaint.measureText(text) / 2f)
        // Ascent is negative, so this moves the baseline below centre. Ascent −30 and descent 8
        // put the baseline 11 px below centerY.
        textY = centerY - ((textPaint.descent() + textPaint.ascent()) / 2f)
    }

    override fun draw(canvas: Canvas) {
        super.draw(canvas)
        // Drawn after the circle so the letter sits on top.
        canvas.drawText(text, textX, textY, textPaint)
    }

    companion object {
        private const val TEXT_SIZE_RATIO = .6666667f
    }
}
