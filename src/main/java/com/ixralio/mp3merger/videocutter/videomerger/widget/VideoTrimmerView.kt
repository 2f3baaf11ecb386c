/*
 * Lets the user pick part of a video by dragging two handles over a timeline while a VideoView
 * previews it. Touches on the timeline become milliseconds through positionToMs, and moveHandle
 * clamps the dragged handle against the other one. updateSelection then refreshes the labels,
 * timeCut and the drawn range. Playback runs from the start handle, and progressRunnable, posted
 * on a main-looper handler, polls the position until the end handle. setMaxDuration must be called
 * before touches take effect, because a zero duration makes onTimeLineTouch decline them.
 */
package com.ixralio.mp3merger.videocutter.videomerger.widget

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.VideoView

import com.ixralio.mp3merger.videocutter.videomerger.R
import com.ixralio.mp3merger.videocutter.videomerger.untils.Toolbox

/**
 * Video preview over a timeline with a start and an end handle that the user drags to choose the
 * part to keep. Positions are in milliseconds; the start never passes the end.
 */
class VideoTrimmerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    /**
     * Video length in milliseconds. While it is 0, touches are ignored and every position maps to
     * pixel 0.
     */
    private var maxDuration = 0
    private var mStartPosition = 0
    private var mEndPosition = 0
    /**
     * One of HANDLE_NONE, HANDLE_START or HANDLE_END. It is chosen on ACTION_DOWN and reset on
     * ACTION_UP or ACTION_CANCEL.
     */
    private var dragHandle = HANDLE_NONE

    /**
     * Length of the selected part in milliseconds, kept equal to getmTimeVideo().
     */
    var timeCut: Long = 0

    private lateinit var videoView: VideoView
    private val timeLine: FrameLayout
    private val viewRange: View
    private val viewStartHandle: View
    private val viewEndHandle: View
    private val loInformation: LinearLayout
    private val tvStart: TextView
    private val tvSelected: TextView
    private val tvEnd: TextView
    private val imPlay: ImageView

    private val progressHandler = Handler(Looper.getMainLooper())

    init {
        orientation = VERTICAL
        LayoutInflater.from(context).inflate(R.layout.view_video_trimmer, this, true)
        videoView = findViewById(R.id.videoViewTrimmer)
        timeLine = findViewById(R.id.timeLineTrimmer)
        viewRange = findViewById(R.id.viewRangeTrimmer)
        viewStartHandle = findViewById(R.id.viewStartTrimmer)
        viewEndHandle = findViewById(R.id.viewEndTrimmer)
        loInformation = findViewById(R.id.loInformationTrimmer)
        tvStart = findViewById(R.id.tvStartTrimmer)
        tvSelected = findViewById(R.id.tvSelectedTrimmer)
        tvEnd = findViewById(R.id.tvEndTrimmer)
        imPlay = findViewById(R.id.imPlayTrimmer)
        initControl()
        // Fills the labels with zero times. The range is not drawn yet, because the timeline has
        // no width before layout; the layout listener from initControl draws it later.
        updateSelection()
    }

    // Stops the preview once it reaches the end handle.
    private val progressRunnable = object : Runnable {
        override fun run() {
            // The runnable is rescheduled every 100 ms only while the video plays, so a pause ends
            // the loop until playPause posts it again. Reaching the end also rewinds to the start
            // handle.
            if (videoView.currentPosition >= mEndPosition) {
                pausePreview()
                videoView.seekTo(mStartPosition)
            } else if (videoView.isPlaying) {
                progressHandler.postDelayed(this, 100)
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun initControl() {
        timeLine.setOnTouchListener { _, event -> onTimeLineTouch(event) }
        timeLine.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> updateTimeLine() }
        imPlay.setOnClickListener { playPause() }
        // Shows the start handle's frame once the video is ready. It also rewinds there when
        // playback runs to the end of the file.
        videoView.setOnPreparedListener { videoView.seekTo(mStartPosition) }
        videoView.setOnCompletionListener {
            pausePreview()
            videoView.seekTo(mStartPosition)
        }
    }

    /**
     * Resets the selection to the whole video; for example, 60000 gives start 0, end 60000 and
     * timeCut 60000.
     */
    fun setMaxDuration(ms: Int) {
        maxDuration = ms
        mStartPosition = 0
        mEndPosition = ms
        updateSelection()
    }

    fun setVideoURI(uri: Uri) {
        videoView.setVideoURI(uri)
    }

    fun setVideoInformationVisibility(visible: Boolean) {
        loInformation.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun getmStartPosition(): Int {
        return mStartPosition
    }

    fun getmTimeVideo(): Int {
        return mEndPosition - mStartPosition
    }

    private fun onTimeLineTouch(event: MotionEvent): Boolean {
        // Returning false leaves the gesture unconsumed before a duration is set or the timeline
        // is laid out. This also keeps positionToMs from dividing by a zero width.
        if (maxDuration <= 0 || timeLine.width == 0) {
            return false
        }
        val ms = positionToMs(event.x)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                val distanceStart = Math.abs(event.x - msToPosition(mStartPosition))
                val distanceEnd = Math.abs(event.x - msToPosition(mEndPosition))
                // The nearer handle is grabbed. On a tie, as when both sit at 500 px, a touch at
                // 480 takes the start and one at 520 takes the end, so the handles can be pulled
                // apart.
                dragHandle = if (distanceStart < distanceEnd
                    || (distanceStart == distanceEnd && event.x <= msToPosition(mStartPosition))) {
                    HANDLE_START
                } else {
                    HANDLE_END
                }
                // Keeps parent views from taking over the gesture, so the drag goes on receiving
                // ACTION_MOVE events.
                timeLine.parent?.requestDisallowInterceptTouchEvent(true)
                pausePreview()
                moveHandle(ms)
            }
            MotionEvent.ACTION_MOVE -> moveHandle(ms)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                moveHandle(ms)
                dragHandle = HANDLE_NONE
            }
        }
        return true
    }

    /**
     * Clamps against the other handle so start never passes end, then seeks the video to the moved
     * handle so the preview shows that frame. HANDLE_NONE changes nothing.
     */
    private fun moveHandle(ms: Int) {
        when (dragHandle) {
            HANDLE_START -> {
                mStartPosition = Math.min(ms, mEndPosition)
                updateSelection()
                videoView.seekTo(mStartPosition)
            }
            HANDLE_END -> {
                mEndPosition = Math.max(ms, mStartPosition)
                updateSelection()
                videoView.seekTo(mEndPosition)
            }
        }
    }

    private fun positionToMs(x: Float): Int {
        // Scales x from the width to the duration and clamps it. With width 1000 and 60000 ms,
        // x=250 gives 15000, x=-10 gives 0 and x=1200 gives 60000.
        val ms = Math.round(x.toDouble() * maxDuration / timeLine.width).toInt()
        return Math.max(0, Math.min(ms, maxDuration))
    }

    private fun msToPosition(ms: Int): Float {
        if (maxDuration <= 0) {
            return 0f
        }
        return ms.toFloat() * timeLine.width / maxDuration
    }

    private fun updateSelection() {
        timeCut = (mEndPosition - mStartPosition).toLong()
        // Toolbox.converTime receives whole seconds, so integer division drops the remainder:
        // 15999 ms shows as 15.
        tvStart.text = "Start " + Toolbox.converTime("" + mStartPosition / 1000)
        tvSelected.text = "Selected " + Toolbox.converTime("" + (mEndPosition - mStartPosition) / 1000)
        tvEnd.text = "End " + Toolbox.converTime("" + mEndPosition / 1000)
        updateTimeLine()
    }

    private fun updateTimeLine() {
        val width = timeLine.width
        if (width == 0) {
            return
        }
        val startX = msToPosition(mStartPosition)
        val endX = msToPosition(mEndPosition)
        // With pivot 0 the range's left edge stays at startX, and its scale is the selected
        // fraction of the timeline width. For example, start 250 px and end 750 px on a 1000 px
        // timeline give translation 250 and scale 0.5.
        viewRange.pivotX = 0f
        viewRange.translationX = startX
        viewRange.scaleX = (endX - startX) / width
        placeHandle(viewStartHandle, startX, width)
        placeHandle(viewEndHandle, endX, width)
    }

    // Centres the handle on x while keeping it inside the timeline.
    private fun placeHandle(handle: View, x: Float, width: Int) {
        val handleWidth = handle.width
        // With a 40 px handle on a 1000 px timeline, x=0 clamps from -20 to 0, and x=1000 clamps
        // from 980 to 960.
        handle.translationX = Math.max(0f, Math.min(x - handleWidth / 2f, (width - handleWidth).toFloat()))
    }

    private fun playPause() {
        if (videoView.isPlaying) {
            pausePreview()
        } else {
            val position = videoView.currentPosition
            // Playback restarts at the start handle when the current position lies outside the
            // selection, for example after the preview stopped at the end handle.
            if (position < mStartPosition || position >= mEndPosition) {
                videoView.seekTo(mStartPosition)
            }
            videoView.start()
            imPlay.setImageResource(R.drawable.ic_pause_yellow)
            // Removing the runnable before posting it keeps a single polling loop, even when
            // playPause runs again quickly.
            progressHandler.removeCallbacks(progressRunnable)
            progressHandler.post(progressRunnable)
        }
    }

    private fun pausePreview() {
        if (videoView.isPlaying) {
            videoView.pause()
        }
        progressHandler.removeCallbacks(progressRunnable)
        imPlay.setImageResource(R.drawable.ic_play_yellow)
    }

    override fun onDetachedFromWindow() {
        // Stops polling, so the handler holds no work for a view that has left the window.
        progressHandler.removeCallbacks(progressRunnable)
        super.onDetachedFromWindow()
    }

    companion object {
        private const val HANDLE_NONE = 0
        private const val HANDLE_START = 1
        private const val HANDLE_END = 2
    }
}
