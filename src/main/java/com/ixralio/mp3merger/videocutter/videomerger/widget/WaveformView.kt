/*
 * Draws a decoded file's frame gains as one loudness bar per pixel column, with the selection
 * shaded and coloured and the two marker lines on top. computeLevels turns frameGains into levels
 * whenever the file or the size changes. setMarkers only stores the columns and redraws, and
 * onDraw reads both.
 */
package com.ixralio.mp3merger.videocutter.videomerger.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.ixralio.mp3merger.videocutter.videomerger.R

/**
 * Draws a sound file's loudness, one vertical line per pixel of width (the whole file fits the width),
 * the selection between the start and end markers highlighted, and the two marker lines.
 */
class WaveformView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    private var soundFile: SoundFile? = null

    /** per pixel of width, 0..1 */
    private var levels = FloatArray(0)
    private var startPos = 0
    private var endPos = 0

    private val wavePaint = Paint().apply {
        color = ContextCompat.getColor(context, R.color.txt_item_date)
        strokeWidth = 1f
    }
    private val selectedWavePaint = Paint().apply {
        color = ContextCompat.getColor(context, R.color.txt_time_start)
        strokeWidth = 1f
    }
    private val selectionPaint = Paint().apply {
        color = ContextCompat.getColor(context, R.color.colorBlackTrans30)
    }
    private val markerPaint = Paint().apply {
        color = ContextCompat.getColor(context, R.color.text_white)
        strokeWidth = 2 * resources.displayMetrics.density
    }

    fun setSoundFile(soundFile: SoundFile?) {
        this.soundFile = soundFile
        computeLevels()
        invalidate()
    }

    /** marker positions in pixels of this view */
    fun setMarkers(start: Int, end: Int) {
        // Skips the redraw when neither column changed.
        if (start == startPos && end == endPos) return
        startPos = start
        endPos = end
        invalidate()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Levels depend on the width, so they are rebuilt for the new column count.
        computeLevels()
    }

    private fun computeLevels() {
        val file = soundFile
        val w = width
        if (file == null || w <= 0) {
            levels = FloatArray(0)
            return
        }
        val gains = file.frameGains
        val n = gains.size
        // global_gain steps are 1.5 dB: show DB_RANGE steps below a near-maximum gain of the file
        val sorted = gains.filter { it > 0 }.sorted()
        // The 99th-percentile positive gain is the reference, so a few outlying frames do not
        // flatten the rest; with 1000 positive gains the index is 989. The 48 steps below it span
        // 72 dB.
        val top = if (sorted.isEmpty()) 0 else sorted[(sorted.size - 1) * 99 / 100]
        val bottom = top - DB_RANGE
        levels = FloatArray(w) { x ->
            val from = (x.toLong() * n / w).toInt()
            val to = maxOf(from + 1, ((x + 1).toLong() * n / w).toInt())
            var gain = 0
            for (i in from until minOf(to, n)) if (gains[i] > gain) gain = gains[i]
            // Gain 176 against a reference of 200 gives (176 - 152) / 48 = 0.5. Gains 48 or more
            // below the reference draw nothing.
            if (gain <= 0 || top <= 0) 0f else ((gain - bottom).toFloat() / DB_RANGE).coerceIn(0f, 1f)
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val h = height.toFloat()
        val middle = h / 2f
        if (endPos > startPos) {
            // The shaded band includes the end column, hence endPos + 1.
            canvas.drawRect(startPos.toFloat(), 0f, endPos + 1f, h, selectionPaint)
        }
        for (x in levels.indices) {
            // A 1 px margin keeps full bars inside the view. The 0.5 offsets centre each 1 px line
            // on its pixel column.
            val half = levels[x] * (middle - 1f)
            if (half <= 0f) continue
            val paint = if (x in startPos..endPos) selectedWavePaint else wavePaint
            canvas.drawLine(x + 0.5f, middle - half, x + 0.5f, middle + half, paint)
        }
        if (soundFile != null) {
            // Marker lines appear only once a file is set.
            canvas.drawLine(startPos + 0.5f, 0f, startPos + 0.5f, h, markerPaint)
            canvas.drawLine(endPos + 0.5f, 0f, endPos + 0.5f, h, markerPaint)
        }
    }

    companion object {
        private const val DB_RANGE = 48
    }
}
