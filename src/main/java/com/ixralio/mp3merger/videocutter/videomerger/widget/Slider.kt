/*
 * Draws a thumb on a horizontal track and maps touches to whole values. The three setters keep
 * value clamped: changing min or max re-clamps value, and every change redraws. onDraw and
 * valueFromTouch both use trackLeft and trackRight, so a touch on the drawn thumb gives back its
 * value.
 */
package com.ixralio.mp3merger.videocutter.videomerger.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import com.ixralio.mp3merger.videocutter.videomerger.R

/**
 * Horizontal slider of whole values min..max. A touch at x picks
 * value = min + round((x - paddingLeft - thumbRadius) / (width - paddings - 2 * thumbRadius) * (max - min)),
 * and onValueChangedListener hears of it; a value set from code only redraws.
 */
class Slider @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    interface OnValueChangedListener {
        fun onValueChanged(value: Int)
    }

    var onValueChangedListener: OnValueChangedListener? = null

    var min = 0
        set(v) {
            field = v
            // Re-runs value's setter against the new range, so value 10 with min set to 20 becomes
            // 20.
            value = value
            invalidate()
        }

    var max = 100
        set(v) {
            field = v
            // Same re-clamp for max: value 80 with max set to 50 becomes 50.
            value = value
            invalidate()
        }

    var value = 0
        set(v) {
            // While max is below min, for instance part way through changing both, value is pinned
            // to min.
            field = if (max >= min) v.coerceIn(min, max) else min
            invalidate()
        }

    private val density = resources.displayMetrics.density
    private val thumbRadius = 8 * density
    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.colorBlackTrans50)
        strokeWidth = 3 * density
        strokeCap = Paint.Cap.ROUND
    }
    private val progressPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.txt_time_start)
        strokeWidth = 3 * density
        strokeCap = Paint.Cap.ROUND
    }
    private val thumbPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.txt_time_start)
    }

    private val trackLeft: Float
        get() = paddingLeft + thumbRadius

    private val trackRight: Float
        get() = width - paddingRight - thumbRadius

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Asks for the thumb's diameter plus 16 dp, 32 dp in all, plus vertical padding; at
        // density 2 that is 64 px before padding.
        val wanted = (2 * thumbRadius + 16 * density).toInt() + paddingTop + paddingBottom
        setMeasuredDimension(
            getDefaultSize(suggestedMinimumWidth, widthMeasureSpec),
            resolveSize(wanted, heightMeasureSpec)
        )
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val y = paddingTop + (height - paddingTop - paddingBottom) / 2f
        // A zero or negative range draws the thumb at the left end. For example, value 25 of
        // 0..100 on a track from 10 to 110 puts the thumb at 35.
        val fraction = if (max > min) (value - min).toFloat() / (max - min) else 0f
        val thumbX = trackLeft + fraction * (trackRight - trackLeft)
        canvas.drawLine(trackLeft, y, trackRight, y, trackPaint)
        canvas.drawLine(trackLeft, y, thumbX, y, progressPaint)
        canvas.drawCircle(thumbX, y, thumbRadius, thumbPaint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Stops a scrolling parent from taking over the drag once it has started.
                parent?.requestDisallowInterceptTouchEvent(true)
                valueFromTouch(event.x, true)
            }
            MotionEvent.ACTION_MOVE -> valueFromTouch(event.x, false)
            MotionEvent.ACTION_UP -> {
                valueFromTouch(event.x, false)
                performClick()
            }
        }
        return true
    }

    private fun valueFromTouch(x: Float, always: Boolean) {
        val span = trackRight - trackLeft
        // Touches beyond either end clamp to 0 or 1, and a view too narrow to have a track gives
        // 0.
        val fraction = if (span <= 0f) 0f else ((x - trackLeft) / span).coerceIn(0f, 1f)
        // Math.round rounds halves up: on 0..10 a fraction of 0.25 gives 2.5, so 3.
        val touched = min + Math.round(fraction * (max - min))
        // Moves report only real changes, but the down event always reports, even on the current
        // value.
        if (touched != value || always) {
            value = touched
            onValueChangedListener?.onValueChanged(value)
        }
    }
}
