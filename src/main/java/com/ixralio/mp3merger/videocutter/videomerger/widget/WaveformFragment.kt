/*
 * Edits an audio selection in a fragment whose subclass supplies the file name and layout. loadGui
 * binds views, listeners and a fresh MediaPlayer, and it must run before loadFromFile, which uses
 * its progress dialog. loadFromFile decodes the SoundFile on a worker thread and posts the result
 * to the main thread. There, showSoundFile hands the file to the waveform, prepares the player and
 * fits the markers to the width. Markers are pixel columns of mWaveformView, and mPlaybackMonitor
 * keeps playback inside them while it stays posted.
 */
package com.ixralio.mp3merger.videocutter.videomerger.widget

import android.app.ProgressDialog
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.ixralio.mp3merger.videocutter.videomerger.R
import java.util.Locale

/**
 * Audio range editor on the views of fragment_wave: the file of getFileName() drawn by mWaveformView,
 * a start and an end marker the user drags, and mPlayer playing the selection.
 *
 * Markers move by touches on mWaveformView (x in its pixels): ACTION_DOWN at x puts the nearer marker at
 * round(x), ACTION_MOVE / ACTION_UP put the same marker at round(x); positions are clamped to
 * 0..mMaxPos and start <= end. The marker handles (startmarker, endmarker) drag their own marker.
 */
abstract class WaveformFragment : Fragment() {

    /**
     * Set only on the main thread once decoding succeeds. It outlives a rebuilt view, so loadGui
     * can show it again without decoding.
     */
    var mSoundFile: SoundFile? = null
    lateinit var mProgressDialog: ProgressDialog
    lateinit var mWaveformView: WaveformView
    lateinit var mPlayer: MediaPlayer
    lateinit var mPlayButton: View

    /** the start marker's time in seconds, e.g. "12.35" */
    lateinit var mStartText: TextView

    /** the end marker's time in seconds */
    lateinit var mEndText: TextView

    private lateinit var mStartMarker: View
    private lateinit var mEndMarker: View

    var mStartPos = 0
    var mEndPos = 0

    // the whole file fits the waveform's width: mMaxPos = mWaveformView.width - 1, pixel p is p * duration / mMaxPos seconds
    var mMaxPos = 0

    private var mFittedWidth = 0
    /**
     * False until prepare() succeeds and again after release, so play and rewind do nothing
     * meanwhile.
     */
    private var mPlayerReady = false
    private var mTouchedMarker = NO_MARKER
    /**
     * Pixels added to the finger's x while a handle is dragged. It is 0 when the drag began on the
     * waveform itself.
     */
    private var mTouchOffset = 0f
    private val mHandler = Handler(Looper.getMainLooper())

    val rewindListener = View.OnClickListener {
        if (mPlayerReady) mPlayer.seekTo(posToMillis(mStartPos))
    }

    /** pauses playback at the end marker and goes back to the start marker */
    private val mPlaybackMonitor = object : Runnable {
        override fun run() {
            // Checks every 200 ms while idle. While playing, it wakes just before the end marker,
            // using the time left clamped to 10..100 ms: end 5000 and now 4970 give 30, while now
            // 3000 gives 100.
            var delay = 200L
            if (mPlayerReady && mPlayer.isPlaying) {
                val end = posToMillis(mEndPos)
                val now = mPlayer.currentPosition
                if (now >= end) {
                    mPlayer.pause()
                    mPlayer.seekTo(posToMillis(mStartPos))
                } else {
                    delay = (end - now).toLong().coerceIn(10L, 100L)
                }
            }
            // Reposts itself on every run, so it keeps going until onDestroyView or onDestroy
            // removes it.
            mHandler.postDelayed(this, delay)
        }
    }

    open fun getmStartPos(): Int {
        return mStartPos
    }

    open fun getmEndPos(): Int {
        return mEndPos
    }

    abstract fun getFileName(): String

    fun loadGui(view: View) {
        mWaveformView = view.findViewById<WaveformView>(R.id.waveform)!!
        mStartMarker = view.findViewById<View>(R.id.startmarker)!!
        mEndMarker = view.findViewById<View>(R.id.endmarker)!!
        mStartText = view.findViewById<TextView>(R.id.starttext)!!
        mEndText = view.findViewById<TextView>(R.id.endtext)!!
        mPlayButton = view.findViewById<View>(R.id.play)!!

        mProgressDialog = ProgressDialog(requireContext())
        mProgressDialog.setMessage(getString(R.string.loading))
        mProgressDialog.setCancelable(false)

        // loadGui runs again for each new view, so a player from an earlier view is released and
        // replaced. The new player is not ready until showSoundFile prepares it.
        if (this::mPlayer.isInitialized) mPlayer.release()
        mPlayer = MediaPlayer()
        mPlayerReady = false
        mFittedWidth = 0

        mStartText.text = formatSeconds(mStartPos)
        mEndText.text = formatSeconds(mEndPos)
        mPlayButton.setOnClickListener { onPlay() }
        mWaveformView.setOnTouchListener { _, event -> onMarkerTouch(event.actionMasked, event.x, NO_MARKER) }
        // A handle's event x is local to the handle. Adding the handle's left and translation and
        // subtracting the waveform's left turns it into a waveform column.
        mStartMarker.setOnTouchListener { marker, event ->
            onMarkerTouch(event.actionMasked, event.x + marker.left + marker.translationX - mWaveformView.left, START_MARKER)
        }
        mEndMarker.setOnTouchListener { marker, event ->
            onMarkerTouch(event.actionMasked, event.x + marker.left + marker.translationX - mWaveformView.left, END_MARKER)
        }
        // the parent lays out the waveform and the handles: fit the file to the width, place the handles
        (mWaveformView.parent as View).addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            if (mWaveformView.width != mFittedWidth) fitToWidth() else updateDisplay()
        }
        if (mSoundFile != null) showSoundFile()
    }

    fun loadFromFile() {
        val fileName = getFileName()
        // Kept in a local, so the dialog that was shown is the one dismissed, even if loadGui has
        // since replaced mProgressDialog.
        val dialog = mProgressDialog
        dialog.show()
        Thread {
            var soundFile: SoundFile? = null
            try {
                soundFile = SoundFile.create(fileName)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            mHandler.post {
                if (dialog.isShowing) dialog.dismiss()
                if (soundFile == null) {
                    if (isAdded) Toast.makeText(requireContext(), R.string.error_to_try, Toast.LENGTH_SHORT).show()
                } else {
                    mSoundFile = soundFile
                    // With no view, the file is still kept, and the next loadGui shows it.
                    if (view != null) showSoundFile()
                }
            }
        }.start()
    }

    private fun showSoundFile() {
        mWaveformView.setSoundFile(mSoundFile)
        try {
            mPlayer.setDataSource(getFileName())
            mPlayer.prepare()
            mPlayerReady = true
        } catch (e: Exception) {
            e.printStackTrace()
        }
        fitToWidth()
        mHandler.removeCallbacks(mPlaybackMonitor)
        mHandler.post(mPlaybackMonitor)
    }

    /** zoom so that the whole file fits the waveform's width; a selection made before keeps its times */
    private fun fitToWidth() {
        val width = mWaveformView.width
        if (mSoundFile == null || width <= 0) return
        val newMax = width - 1
        if (mMaxPos > 0) {
            // Rescales the kept times to the new width, using Long so the product cannot overflow.
            // For example, start 200 and end 600 on max 999 become 99 and 299 on max 499.
            mStartPos = (mStartPos.toLong() * newMax / mMaxPos).toInt()
            mEndPos = (mEndPos.toLong() * newMax / mMaxPos).toInt()
        } else {
            mStartPos = 0
            mEndPos = newMax
        }
        mMaxPos = newMax
        mFittedWidth = width
        updateDisplay()
    }

    private fun onMarkerTouch(action: Int, x: Float, marker: Int): Boolean {
        if (mSoundFile == null || mMaxPos <= 0) return false
        when (action) {
            MotionEvent.ACTION_DOWN -> {
                if (marker == NO_MARKER) {
                    mTouchedMarker = nearestMarker(x)
                    mTouchOffset = 0f
                    moveMarker(x)
                } else {
                    mTouchedMarker = marker
                    // Grabbing a handle keeps its offset from the finger, so the marker does not
                    // jump. Start at 100 touched at 108 gives -8, and the finger at 150 then puts
                    // it at 142.
                    mTouchOffset = (if (marker == START_MARKER) mStartPos else mEndPos) - x
                }
            }
            MotionEvent.ACTION_MOVE -> moveMarker(x)
            MotionEvent.ACTION_UP -> {
                moveMarker(x)
                mTouchedMarker = NO_MARKER
            }
            MotionEvent.ACTION_CANCEL -> mTouchedMarker = NO_MARKER
        }
        return true
    }

    private fun nearestMarker(x: Float): Int {
        val toStart = Math.abs(x - mStartPos)
        val toEnd = Math.abs(x - mEndPos)
        return when {
            toStart < toEnd -> START_MARKER
            toEnd < toStart -> END_MARKER
            // both markers at one place: the side of the touch decides
            x < mStartPos -> START_MARKER
            x > mEndPos -> END_MARKER
            // When x equals both markers, the end marker is taken unless it already sits at
            // mMaxPos, so the one taken can still move. Both at 300 with mMaxPos 999 gives the
            // end; both at 999 gives the start.
            mEndPos == mMaxPos -> START_MARKER
            else -> END_MARKER
        }
    }

    private fun moveMarker(x: Float) {
        val pos = Math.round(x + mTouchOffset)
        when (mTouchedMarker) {
            // Each marker is clamped by the other and by the file's bounds, so 0 <= start <= end
            // <= mMaxPos holds after every move.
            START_MARKER -> mStartPos = pos.coerceIn(0, mEndPos)
            END_MARKER -> mEndPos = pos.coerceIn(mStartPos, mMaxPos)
            else -> return
        }
        updateDisplay()
    }

    private fun updateDisplay() {
        mWaveformView.setMarkers(mStartPos, mEndPos)
        // Adds the waveform's left and subtracts the handle's own left, turning the column into a
        // translation that puts the handle's centre over it.
        mStartMarker.translationX = mWaveformView.left - mStartMarker.left + mStartPos - mStartMarker.width / 2f
        mEndMarker.translationX = mWaveformView.left - mEndMarker.left + mEndPos - mEndMarker.width / 2f
        val start = formatSeconds(mStartPos)
        // Only text that changed is set, so drag steps that keep the shown value leave the
        // TextViews alone.
        if (mStartText.text.toString() != start) mStartText.text = start
        val end = formatSeconds(mEndPos)
        if (mEndText.text.toString() != end) mEndText.text = end
    }

    private fun onPlay() {
        if (!mPlayerReady) return
        if (mPlayer.isPlaying) {
            mPlayer.pause()
            return
        }
        // Play always restarts from the start marker rather than resuming where a pause left off.
        mPlayer.seekTo(posToMillis(mStartPos))
        mPlayer.start()
    }

    private fun posToSeconds(pos: Int): Double {
        val soundFile = mSoundFile
        // Returns 0 seconds before a file is loaded and fitted, which also avoids dividing by a
        // zero mMaxPos.
        if (soundFile == null || mMaxPos <= 0) return 0.0
        return pos * soundFile.duration / mMaxPos
    }

    private fun posToMillis(pos: Int): Int {
        return (posToSeconds(pos) * 1000).toInt()
    }

    private fun formatSeconds(pos: Int): String {
        // Locale.US keeps a decimal point on every device. For example, pos 250 on a 10-second
        // file with mMaxPos 999 gives 2.5025, shown as "2.50".
        return String.format(Locale.US, "%.2f", posToSeconds(pos))
    }

    override fun onDestroyView() {
        // Only the monitor stops here; the player is kept, because the fragment can get a new
        // view.
        mHandler.removeCallbacks(mPlaybackMonitor)
        super.onDestroyView()
    }

    override fun onDestroy() {
        mHandler.removeCallbacks(mPlaybackMonitor)
        if (this::mPlayer.isInitialized) {
            mPlayerReady = false
            mPlayer.release()
        }
        super.onDestroy()
    }

    companion object {
        private const val NO_MARKER = 0
        private const val START_MARKER = 1
        private const val END_MARKER = 2
    }
}
