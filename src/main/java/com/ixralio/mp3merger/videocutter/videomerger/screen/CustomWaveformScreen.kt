/*
 * Hosts an audio trimming screen on top of WaveformFragment, where the user picks start and end
 * markers and previews the result in "cut" mode (keep the span between the markers) or "delete"
 * mode (drop that span). Two players run side by side: the base class's mPlayer plays the whole
 * file, and a separate MediaPlayer plays the preview. Each path that starts one player pauses the
 * other through onClick. The marker text fields hold seconds, which are turned into milliseconds
 * to seek the preview, and the slider counts whole seconds into the preview. A polling thread
 * keeps the main play icon in step, and an UpdateSeerBar task moves the slider and stops or skips
 * the preview while it plays.
 */
package com.ixralio.mp3merger.videocutter.videomerger.screen

import android.annotation.SuppressLint
import android.media.MediaPlayer
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import com.ixralio.mp3merger.videocutter.videomerger.R
import com.ixralio.mp3merger.videocutter.videomerger.untils.Toolbox
import com.ixralio.mp3merger.videocutter.videomerger.widget.Slider
import com.ixralio.mp3merger.videocutter.videomerger.widget.WaveformFragment
import kotlinx.android.synthetic.main.fragment_wave.*

@SuppressLint("ValidFragment")
@Suppress(
    "IMPLICIT_CAST_TO_ANY", "UNCHECKED_CAST", "NO_RECEIVER_FOR_IMPLICIT_INVOKE",
    "USELESS_CAST"
)

class CustomWaveformScreen : WaveformFragment(), View.OnClickListener {

    // Total length in milliseconds, taken from the arguments; it is shown after dividing by 1000
    // and compared with player positions, which are also in ms.
    private var duration = 0f

    /**
     * the max duration of the cut audio : (end - start)
     */
    private var maxCut = 0f
    // Preview player, kept apart from the base class's mPlayer; it is null when no preview is
    // loaded, because restartPlayPreview releases and clears it.
    private var mediaPlayer: MediaPlayer? = null
    // Polling thread started in initData; it runs while loop is true.
    private var thread: Thread? = null

    /**
     * update slider
     */
    private var updateSeerBar: UpdateSeerBar? = null

    /**
     * path audio
     */
    private var path = ""
    // Current mode: "cut", "delete", or empty before setCutOrDelete first runs; the seeking and
    // slider code acts only on the first two.
    var type = ""
    // While true, the next imPlay press is routed through the imStop branch instead of toggling
    // mPlayer; the polling thread clears it once it sees mPlayer playing.
    private var isFirst = true
    // Cleared in onDestroy so the polling thread leaves its loop.
    private var loop = true


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_wave, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Read before loadGui and loading, so getFileName and the preview code see the file passed
        // to getInstance.
        duration = requireArguments().getFloat("duration")
        path = requireArguments().getString("path")!!
        loadGui(view)
        // A sound file that is already present only needs the progress dialog closed; otherwise
        // loading starts.
        if (mSoundFile == null) {
            loadFromFile()
        } else
            mProgressDialog.dismiss()
        initData()
        initControl()
    }

    private fun initData() {
        // type is still empty here, so this call leaves the slider alone; setCutOrDelete below
        // sets "cut" and runs it again, which makes cut the default mode.
        setMaxAudioPreview()
        tvMax.text = Toolbox.converTime("" + duration / 1000)
        mWaveformView.setBackgroundColor(resources.getColor(R.color.bg_main))
        setCutOrDelete(imCut)
        // Every 500 ms: while mPlayer plays, shows the pause icon and pauses a playing preview by
        // toggling imPreviewPlay; otherwise shows the play icon. View updates are posted to the
        // main thread, and exceptions are printed so the loop keeps going.
        thread = Thread(object : Runnable {
            override fun run() {
                while (loop) {
                    try {
                        if (mPlayer.isPlaying) {
                            view?.post { imPlay?.setImageResource(R.drawable.ic_pause_red) }
                            if (mediaPlayer != null && mediaPlayer!!.isPlaying)
                                view?.post { if (view != null) onClick(imPreviewPlay) }
                            isFirst = false
                        } else
                            view?.post { imPlay?.setImageResource(R.drawable.ic_play_red) }
                        Thread.sleep(500)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }
            }
        })
        thread!!.start()
    }


    override fun onDestroy() {
        // Ends the polling loop on its next pass, and releases the preview player and slider task
        // before the base class tears down.
        loop = false
        restartPlayPreview()
        super.onDestroy()
    }

    private fun initControl() {
        rewindListener
        // Any marker edit makes the old preview stale, so the preview is stopped and the slider
        // range recomputed; the formatted time is copied into starttext1.
        mStartText.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
                restartPlayPreview()
                setMaxAudioPreview()
                view!!.findViewById<TextView>(R.id.starttext1)!!.text = Toolbox.converTime(charSequence.toString())
            }

            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun afterTextChanged(editable: Editable) {

            }
        })
        // Works like the start watcher, but copies the formatted time into endtext1.
        mEndText.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
                restartPlayPreview()
                setMaxAudioPreview()
                view!!.findViewById<TextView>(R.id.endtext1)!!.text = Toolbox.converTime(charSequence.toString())
            }

            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun afterTextChanged(editable: Editable) {

            }
        })

        slider.onValueChangedListener =
                object : Slider.OnValueChangedListener {
                    // Maps a slider second to a position in the source file. In cut mode the start
                    // offset is added: start 2.5 s and value 3 give seekTo(5500). In delete mode,
                    // positions before the start are used as they are, and later ones skip the
                    // removed span: start 5 s, end 15 s and value 8 give 8000 ≥ 5000, so
                    // seekTo(18000). Nothing happens when no preview is loaded; a paused preview
                    // is resumed.
                    override fun onValueChanged(value: Int) {
                        var setPosition = value

                        val startTime = mStartText.text.toString().toFloat() * 1000
                        val endTime = mEndText.text.toString().toFloat() * 1000
                        if (mediaPlayer != null) {
                            when (type) {

                                "cut" -> mediaPlayer!!.seekTo((value * 1000 + startTime).toInt())
                                "delete" -> {
                                    if (setPosition * 1000 < startTime) {
                                        mediaPlayer!!.seekTo(setPosition * 1000)
                                    } else if ((setPosition * 1000 + (endTime - startTime)) >= endTime) {
                                        mediaPlayer!!.seekTo((setPosition * 1000 + (endTime - startTime)).toInt())
                                    }
                                }
                            }

                            if (!mediaPlayer!!.isPlaying)
                                onClick(imPreviewPlay)
                        }
                    }

                }
        imCut.setOnClickListener(this)
        imDelete.setOnClickListener(this)
        imPlay.setOnClickListener(this)
        imStop.setOnClickListener(this)
        imPreviewPlay.setOnClickListener(this)


    }

    /**
     * select cut or delete mode and update tvMax
     */
    fun setCutOrDelete(view: View?) {
        // Both buttons are reset to white first so that only the chosen one stays highlighted; any
        // other view leaves type unchanged.
        imCut.setColorFilter(resources.getColor(R.color.text_white))
        imDelete.setColorFilter(resources.getColor(R.color.text_white))

        type = when (view!!.id) {
            R.id.imCut -> {
                imCut.setColorFilter(resources.getColor(R.color.txt_time_start))
                "cut"
            }
            R.id.imDelete -> {
                imDelete.setColorFilter(resources.getColor(R.color.txt_time_start))
                "delete"
            }
            else -> {
                type
            }
        }
        // Switching mode makes a running preview stale and changes the slider range.
        restartPlayPreview()
        setMaxAudioPreview()

    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.imCut -> setCutOrDelete(imCut)
            R.id.imDelete -> setCutOrDelete(imDelete)
            R.id.imPlay -> {
                // The first press after start or stop goes through the imStop branch, which clicks
                // the base play button; the flag is then cleared so later presses toggle mPlayer.
                if (isFirst) {
                    onClick(imStop)
                    isFirst = false
                    return
                }
                if (mPlayer.isPlaying) {
                    mPlayer.pause()
                    return
                } else {
                    mPlayer.start()
                    // Starting the full player pauses the preview, so only one plays at a time.
                    if (mediaPlayer != null && mediaPlayer!!.isPlaying)
                        onClick(imPreviewPlay)
                }
            }
            R.id.imPreviewPlay -> {
                // With no preview yet, a new player is created from path, positioned for the mode
                // and started. It gets a fresh slider task that replaces any old one, and a
                // playing mPlayer is paused through the imPlay branch.
                if (mediaPlayer == null) {
                    mediaPlayer = MediaPlayer.create(activity, Uri.parse(path))
                    creatAudioPreview()
                    mediaPlayer!!.start()
                    imPreviewPlay.setImageResource(R.drawable.ic_pause_black)
                    if (updateSeerBar != null)
                        updateSeerBar!!.cancel(true)
                    updateSeerBar =  UpdateSeerBar()
                    updateSeerBar!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                    if (mPlayer.isPlaying)
                        onClick(imPlay)
                    return
                } else if (mediaPlayer!!.isPlaying) {
                    mediaPlayer!!.pause()
                    imPreviewPlay.setImageResource(R.drawable.ic_play_black)
                    return
                } else {
                    mediaPlayer!!.start()
                    imPreviewPlay.setImageResource(R.drawable.ic_pause_black)
                    if (mPlayer.isPlaying)
                        onClick(imPlay)
                }
            }
            // Sets isFirst before handing off to the base class's play button. The icon then
            // follows whether mPlayer ended up playing, and if it is playing, a playing preview is
            // paused.
            R.id.imStop -> {
                isFirst = true
                mPlayButton.callOnClick()
                if (!mPlayer.isPlaying) {
                    imPlay.setImageResource(R.drawable.ic_play_red)
                } else {
                    imPlay.setImageResource(R.drawable.ic_pause_red)
                    if (mediaPlayer != null && mediaPlayer!!.isPlaying)
                        onClick(imPreviewPlay)
                }
            }
        }
    }

    // Fully resets the preview: the icon goes back to play, and the player is stopped, released
    // and set to null so the next preview press creates a new one. The slider returns to 0 and the
    // slider task is cancelled; each view is null-checked before use.
    fun restartPlayPreview() {
        if (imPreviewPlay != null)
            imPreviewPlay.setImageResource(R.drawable.ic_play_black)
        if (mediaPlayer != null) {
            mediaPlayer!!.stop()
            mediaPlayer!!.release()
            mediaPlayer = null
        }
        if (slider != null)
            slider.value = 0
        if (updateSeerBar != null)
            updateSeerBar!!.cancel(true)
    }


    // Positions a newly created preview: cut mode starts at the start marker in ms (2.5 s gives
    // 2500), and delete mode starts at the beginning of the file.
    fun creatAudioPreview() {

        when (type) {
            "cut" -> {
                val startTime = mStartText.text.toString().toFloat() * 1000
                val endTime = mEndText.text.toString().toFloat()
                mediaPlayer!!.seekTo(startTime.toInt())


            }
            "delete" -> {
                mediaPlayer!!.seekTo(0)

            }
        }
    }

    // Sets the slider range in whole seconds for the current mode; marker text that cannot be
    // parsed falls back to the whole file. Cut: start 2.5 s and end 10 s give maxCut 7500 and
    // slider.max 7. Delete: the kept length is the part before start plus the part after end, with
    // the tail clamped at 0; duration 60000, start 5000 and end 15000 give 45000 + 5000 = 50000
    // and slider.max 50.
    fun setMaxAudioPreview() {
        var startTime = 0f
        var endTime = duration
        try {
            startTime = mStartText.text.toString().toFloat() * 1000
            endTime = mEndText.text.toString().toFloat() * 1000
        } catch (e: Exception) {
            e.printStackTrace()
        }

        when (type) {
            "cut" -> {
                maxCut = endTime - startTime
                slider.max = maxCut.toInt() / 1000
                slider.min = 0
                tvMax.text = Toolbox.converTime("" + maxCut / 1000)
            }
            "delete" -> {
                maxCut = duration - endTime
                maxCut = if (maxCut < 0) 0f else maxCut
                maxCut += startTime
                slider.max = maxCut.toInt() / 1000
                slider.min = 0
                tvMax.text = Toolbox.converTime(("" + maxCut / 1000))
            }
        }
    }

    // The background part sleeps one second per pass, then publishes progress; onProgressUpdate
    // runs on the main thread, where it can read the markers and move the slider.
    inner class UpdateSeerBar : AsyncTask<Void, Void, Void?>() {
        override fun doInBackground(vararg voids: Void): Void? {
            // runs until the task is cancelled
            while (!isCancelled) {
                try {
                    Thread.sleep(1000)
                } catch (e: InterruptedException) {
                    e.printStackTrace()

                }

                publishProgress()

            }
            return null
        }


        /**
         * Ends the preview within 300 ms of its last point, which is the end marker in cut mode
         * and the file end in delete mode. Otherwise the slider shows seconds into the preview. In
         * delete mode, a position inside the removed span jumps to the end marker, and later
         * positions subtract the span: start 5 s, end 15 s and position 20000 give slider 10.
         */
        override fun onProgressUpdate(vararg values: Void) {
            super.onProgressUpdate(*values)
            val startTime = mStartText.text.toString().toFloat() * 1000
            val endTime = mEndText.text.toString().toFloat() * 1000
            if (mediaPlayer != null)
                when (type) {
                    "cut" -> {
                        if (endTime - mediaPlayer!!.currentPosition < 300)
                            restartPlayPreview()
                        else slider.value = ((mediaPlayer!!.currentPosition - startTime) / 1000).toInt()
                    }
                    "delete" -> {
                        if (duration - mediaPlayer!!.currentPosition < 300)
                            restartPlayPreview()
                        else {

                            if (mediaPlayer!!.currentPosition < startTime) {
                                slider.value = mediaPlayer!!.currentPosition / 1000
                            } else if (mediaPlayer!!.currentPosition < endTime) {
                                mediaPlayer!!.seekTo(endTime.toInt())
                            } else {

                                slider.value = ((mediaPlayer!!.currentPosition - (endTime - startTime)) / 1000).toInt()
                            }
                        }
                    }
                }


        }
    }

    // Read-only access to the base class's marker state and to the marker texts, for callers
    // outside the fragment.
    val maxPos: Int
        get() = mMaxPos

    val startMarker: String
        get() = mStartText.text.toString()


    val endMarker: String
        get() = mEndText.text.toString()

    // Formatted start time, copied in by the start text watcher.
    val starttext1: String
        get() = view!!.findViewById<TextView>(R.id.starttext1)!!.text.toString()

    val endtext1: String
        get() = view!!.findViewById<TextView>(R.id.endtext1)!!.text.toString()

    override fun getmStartPos(): Int {
        return mStartPos
    }

    override fun getmEndPos(): Int {
        return mEndPos
    }

    // Gives the base class the path from the arguments.
    override fun getFileName(): String {
        return path
    }

    companion object {


        /**
         * Builds the fragment with the arguments that onViewCreated reads; duration is in
         * milliseconds.
         */
        @JvmStatic
        fun getInstance(duration: Float, path: String): CustomWaveformScreen {

            val customWaveformScreen = CustomWaveformScreen()
            val data = Bundle()
            data.putFloat("duration", duration)
            data.putString("path", path)
            customWaveformScreen.arguments = data
            return customWaveformScreen
        }
    }

}
