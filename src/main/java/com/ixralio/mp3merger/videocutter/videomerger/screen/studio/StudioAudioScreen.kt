package com.ixralio.mp3merger.videocutter.videomerger.screen.studio

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.ixralio.mp3merger.videocutter.videomerger.R
import com.ixralio.mp3merger.videocutter.videomerger.adapter.ListStudioAudioAdapter
import com.ixralio.mp3merger.videocutter.videomerger.component.contentProvider.MyMedia
import com.ixralio.mp3merger.videocutter.videomerger.model.Audios
import com.ixralio.mp3merger.videocutter.videomerger.untils.Config
import com.ixralio.mp3merger.videocutter.videomerger.untils.Toolbox
import com.ixralio.mp3merger.videocutter.videomerger.widget.CRecyclerView
import org.greenrobot.eventbus.EventBus
import java.io.File
import java.util.ArrayList
import java.util.HashMap
import java.util.Locale
import java.util.concurrent.BlockingQueue
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlin.math.abs

/**
 * Fragment that lists audio files from the device media store whose path contains Config.PATH, and
 * lets the user search, select, delete and play them. LoadAudioAsyncTask fills the list once the
 * view exists, and a bottom player (loPlayAudio) plays one item at a time. UpdateSeerBarAsyncTask
 * moves the seek bar each second while a track plays. finishPlayAudio stops playback on pause, on
 * destroy and when the close button is pressed.
 */
class StudioAudioScreen : Fragment(), View.OnClickListener {

    /**
     * Adapter index of the track now playing; the next and previous buttons step from it with
     * wraparound.
     */
    var position = 0
    private var loadAudioAsyncTask: LoadAudioAsyncTask? = null
    private var deleteAsyncTask: DeleteAsyncTask? = null
    /**
     * Items currently shown, either all loaded audio or the last search result; selection and the
     * isStauts flag are set on these objects.
     */
    var arrFiles: MutableList<Audios>? = null
    private var listStudioAudioAdapter: ListStudioAudioAdapter? = null
    /**
     * Every loaded item keyed by its index in load order (0..n-1), so sorting the keys restores
     * the original order after a search; stays null until loading finishes.
     */
    var filesHashMap: HashMap<Int, Audios>? = null
    /**
     * Assigned only through newInstance; longClickItem dereferences it, so the fragment must be
     * created that way before a long click.
     */
    private var onResult: OnResult? = null
    private var updateSeerBarAsyncTask: UpdateSeerBarAsyncTask? = null
    private var mediaPlayer: MediaPlayer? = null
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_studio_audio, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initData()
        initControl()
    }

    /**
     * Stopping here means leaving the screen never keeps audio playing in the background.
     */
    override fun onPause() {
        finishPlayAudio()
        super.onPause()
    }

    /**
     * Sets isStauts on every item and redraws the whole list, then tells the host through
     * onResult. Any playing track is stopped.
     */
    fun longClickItem() {
        for (i in arrFiles!!.indices) {
            arrFiles!![i].isStauts = true
        }
        listStudioAudioAdapter!!.notifyDataSetChanged()
        onResult!!.longClickItem()
        finishPlayAudio()
    }

    fun showLayoutPlayAudio(isShow: Boolean) {
        if (isShow) requireView().findViewById<View>(R.id.loPlayAudio).visibility = View.VISIBLE else requireView().findViewById<View>(R.id.loPlayAudio).visibility = View.GONE
    }

    /**
     * Clears both isStauts and the selection on every item, so the list returns to its plain state
     * in one redraw.
     */
    fun resetData() {
        for (i in arrFiles!!.indices) {
            arrFiles!![i].isStauts = false
            arrFiles!![i].isSelect = false
        }
        listStudioAudioAdapter!!.notifyDataSetChanged()
    }

    /**
     * A running delete is cancelled before a new one starts, so only one DeleteAsyncTask is kept
     * referenced at a time.
     */
    fun deleteItem() {
        if (arrFiles!!.size == 0) return
        if (deleteAsyncTask != null) {
            deleteAsyncTask!!.cancel(true)
            deleteAsyncTask = null
        }
        deleteAsyncTask = DeleteAsyncTask()
        deleteAsyncTask!!.execute()
    }

    fun visiable() {
        requireView().findViewById<TextView>(R.id.tvNoFileAudio).visibility = View.VISIBLE
        requireView().findViewById<CRecyclerView>(R.id.lvFiles).visibility = View.GONE
    }

    /**
     * Position -1 toggles all items to the opposite of item 0's current state. The loop runs in
     * reverse, so index 0 changes last and every item gets the same value. For example, if item 0
     * is unselected, all items become selected. Any other position toggles just that row.
     */
    fun selectItem(position: Int) {
        if (arrFiles!!.size == 0) return
        if (position == -1) {
            for (i in arrFiles!!.indices.reversed()) {
                arrFiles!![i].isSelect = !arrFiles!![0].isSelect
            }
            listStudioAudioAdapter!!.notifyDataSetChanged()
        } else {
            arrFiles!![position].isSelect = !arrFiles!![position].isSelect
            listStudioAudioAdapter!!.notifyItemChanged(position)
        }
    }

    private fun initControl() {
        requireView().findViewById<SeekBar>(R.id.seekBar).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // Progress is in milliseconds, because initPlayAudio sets the bar's max to the track
            // duration.
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Only seek on jumps larger than a second, so the periodic progress updates don't trigger a seek
                if (abs(mediaPlayer!!.currentPosition - progress) > 1000) {
                    mediaPlayer!!.seekTo(progress)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
        requireView().findViewById<ImageView>(R.id.imClose).setOnClickListener(this)
        requireView().findViewById<View>(R.id.loPlayAudio).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.imPlayPause).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.imNext).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.imPrevious).setOnClickListener(this)
    }

    /**
     * Runs from onViewCreated because requireView must already return the inflated layout. The
     * adapter starts empty and is filled in LoadAudioAsyncTask.onPostExecute.
     */
    private fun initData() {
        arrFiles = ArrayList()
        listStudioAudioAdapter = ListStudioAudioAdapter(requireActivity(), ArrayList(), this)
        val lvFiles = requireView().findViewById<CRecyclerView>(R.id.lvFiles)
        lvFiles.adapter = listStudioAudioAdapter
        if (loadAudioAsyncTask != null) {
            loadAudioAsyncTask!!.cancel(true)
            loadAudioAsyncTask = null
        }
        loadAudioAsyncTask = LoadAudioAsyncTask(requireActivity())
        // Builds a pool of 60 core threads, at most 80 threads and an 80-slot queue, with idle
        // core threads ending after 10 seconds. If submitting to it throws, the task falls back to
        // the default AsyncTask executor.
        val blockingQueue: BlockingQueue<Runnable> = LinkedBlockingQueue(80)
        val threadPoolExecutor = ThreadPoolExecutor(60, 80, 10, TimeUnit.SECONDS, blockingQueue)
        threadPoolExecutor.allowCoreThreadTimeOut(true)
        try {
            loadAudioAsyncTask!!.executeOnExecutor(threadPoolExecutor)
        } catch (e: Exception) {
            loadAudioAsyncTask!!.execute()
        }
    }

    /**
     * Does nothing until loading has filled filesHashMap. An empty query rebuilds arrFiles from
     * every stored item in key order. Otherwise it keeps items whose title contains the query,
     * ignoring case in the default locale. Both branches replace the adapter contents, then toggle
     * the empty-state text.
     */
    fun searchFile(name: String) {
        if (filesHashMap == null || filesHashMap!!.size == 0) return
        val nameToFilter = name.lowercase(Locale.getDefault())
        if ("" == nameToFilter) {
            arrFiles = ArrayList()
            for (i in filesHashMap!!.keys.sorted()) {
                val audio = filesHashMap!!.get(i)
                if (audio != null) arrFiles!!.add(audio)
            }
            listStudioAudioAdapter!!.clear()
            listStudioAudioAdapter!!.addAll(arrFiles!!)
        } else {
            val list = ArrayList<Audios>()
            for (i in filesHashMap!!.keys.sorted()) {
                // Throws if any stored item has a null title, because title is dereferenced with
                // !!.
                if (filesHashMap!!.get(i)!!.title!!.toString().lowercase(Locale.getDefault()).contains(name.lowercase(Locale.getDefault()))) {
                    val audio = filesHashMap!!.get(i)
                    if (audio != null) list.add(audio)
                }
            }
            arrFiles = list
            listStudioAudioAdapter!!.clear()
            listStudioAudioAdapter!!.addAll(list)
        }
        if (listStudioAudioAdapter!!.list.size == 0) {
            requireView().findViewById<TextView>(R.id.tvNoFileAudio).visibility = View.VISIBLE
            requireView().findViewById<CRecyclerView>(R.id.lvFiles).visibility = View.GONE
        } else {
            requireView().findViewById<TextView>(R.id.tvNoFileAudio).visibility = View.GONE
            requireView().findViewById<CRecyclerView>(R.id.lvFiles).visibility = View.VISIBLE
        }
    }

    /**
     * Cancels both background tasks and stops playback, so no callback touches this fragment after
     * it is gone.
     */
    override fun onDestroy() {
        if (loadAudioAsyncTask != null) {
            loadAudioAsyncTask!!.cancel(true)
            loadAudioAsyncTask = null
        }
        finishPlayAudio()
        if (deleteAsyncTask != null) {
            deleteAsyncTask!!.cancel(true)
            deleteAsyncTask = null
        }
        super.onDestroy()
    }

    interface OnResult {
        fun longClickItem()
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.imClose -> finishPlayAudio()
            // Does nothing when no player has been created yet. Otherwise it flips between pause
            // and play and swaps the icon to match.
            R.id.imPlayPause -> if (mediaPlayer != null) {
                if (mediaPlayer!!.isPlaying) {
                    mediaPlayer!!.pause()
                    requireView().findViewById<ImageView>(R.id.imPlayPause).setImageResource(R.drawable.ic_play_yellow)
                } else {
                    mediaPlayer!!.start()
                    requireView().findViewById<ImageView>(R.id.imPlayPause).setImageResource(R.drawable.ic_pause_yellow)
                }
            }

            R.id.imNext -> {
                var position = this.position
                // Wraps from the last row to the first; with 5 rows, position 4 plays row 0.
                if (position >= listStudioAudioAdapter!!.itemCount - 1) {
                    initPlayAudio(listStudioAudioAdapter!!.getItembyPostion(0), 0)
                } else {
                    position += 1
                    initPlayAudio(listStudioAudioAdapter!!.getItembyPostion(position), position)
                }
            }

            R.id.imPrevious -> {
                var position = this.position
                // Wraps from the first row to the last; with 5 rows, position 0 plays row 4.
                if (position <= 0) {
                    val lastPosition = listStudioAudioAdapter!!.itemCount - 1
                    initPlayAudio(listStudioAudioAdapter!!.getItembyPostion(lastPosition), lastPosition)
                } else {
                    position -= 1
                    initPlayAudio(listStudioAudioAdapter!!.getItembyPostion(position), position)
                }
            }
        }
    }

    /**
     * All steps share one try block. If no seek-bar task exists, the first dereference throws, and
     * the player is left untouched while the exception is swallowed. The layout is hidden first,
     * so it always disappears.
     */
    fun finishPlayAudio() {
        try {
            requireView().findViewById<View>(R.id.loPlayAudio).visibility = View.GONE
            updateSeerBarAsyncTask!!.cancel(true)
            updateSeerBarAsyncTask = null
            mediaPlayer!!.stop()
            mediaPlayer!!.release()
        } catch (e: Exception) {
        }
    }

    /**
     * Records the position and shows the player layout, then replaces any earlier MediaPlayer with
     * a new one for the item's data path. The seek bar max is set to the duration in milliseconds,
     * and playback starts at 0. It restarts the one-second updater with the same thread-pool setup
     * as initData.
     */
    fun initPlayAudio(audio: Audios, position: Int) {
        try {
            this.position = position
            if (!requireView().findViewById<View>(R.id.loPlayAudio).isShown) showLayoutPlayAudio(true)
            requireView().findViewById<TextView>(R.id.tvNameAudio).text = audio.title
            requireView().findViewById<TextView>(R.id.tvNameAudio).isSelected = true
            if (mediaPlayer != null) {
                mediaPlayer!!.release()
            }
            // MediaPlayer.create returns null when the source cannot be prepared. The next line
            // then throws, and the outer catch shows the error dialog.
            mediaPlayer = MediaPlayer.create(requireActivity(), Uri.parse(audio.data))
            // The duration is passed in whole seconds as a string; 125000 ms becomes "125".
            requireView().findViewById<TextView>(R.id.tvMax).text = Toolbox.converTime((mediaPlayer!!.duration / 1000).toString())
            requireView().findViewById<SeekBar>(R.id.seekBar).progress = 0
            requireView().findViewById<TextView>(R.id.tvCurrent).text = "00:00"
            requireView().findViewById<SeekBar>(R.id.seekBar).max = mediaPlayer!!.duration
            mediaPlayer!!.start()
            requireView().findViewById<ImageView>(R.id.imPlayPause).setImageResource(R.drawable.ic_pause_yellow)
            if (updateSeerBarAsyncTask != null) {
                updateSeerBarAsyncTask!!.cancel(true)
                updateSeerBarAsyncTask = null
            }
            updateSeerBarAsyncTask = UpdateSeerBarAsyncTask()
            val blockingQueue: BlockingQueue<Runnable> = LinkedBlockingQueue(80)
            val threadPoolExecutor = ThreadPoolExecutor(60, 80, 10, TimeUnit.SECONDS, blockingQueue)
            threadPoolExecutor.allowCoreThreadTimeOut(true)
            try {
                updateSeerBarAsyncTask!!.executeOnExecutor(threadPoolExecutor)
            } catch (e: Exception) {
                updateSeerBarAsyncTask!!.execute()
            }
        } catch (e: Exception) {
            AlertDialog.Builder(requireActivity())
                    .setTitle(getString(R.string.app_name))
                    .setMessage(getString(R.string.error_to_try))
                    .setNegativeButton(getString(R.string.ok), PlayErrorDismissListener)
                    .show()
        }
    }

    /**
     * Ticks once a second until cancelled. Cancelling with interruption wakes the sleep, and the
     * loop then sees isCancelled and returns.
     */
    private inner class UpdateSeerBarAsyncTask : AsyncTask<Void?, Void?, Void?>() {
        override fun doInBackground(vararg voids: Void?): Void? {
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

        override fun onProgressUpdate(vararg values: Void?) {
            super.onProgressUpdate(*values)
            try {
                // Runs on the main thread. Failures, such as a released player, are swallowed so
                // the ticking continues.
                requireView().findViewById<SeekBar>(R.id.seekBar).progress = mediaPlayer!!.currentPosition
                requireView().findViewById<TextView>(R.id.tvCurrent).text = Toolbox.converTime((mediaPlayer!!.currentPosition / 1000).toString())
                // Near the end of the track, move on to the next one
                if (mediaPlayer!!.duration - mediaPlayer!!.currentPosition < 300) {
                    onClick(requireView().findViewById(R.id.imNext))
                }
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Queries audio through MyMedia behind a non-cancelable progress dialog, then filters and
     * publishes the result on the main thread.
     */
    private inner class LoadAudioAsyncTask(private val context: Context) : AsyncTask<Void?, Void?, List<Audios>>() {
        private var dialog: ProgressDialog? = null
        protected override fun onPreExecute() {
            super.onPreExecute()
            dialog = ProgressDialog(requireActivity())
            dialog!!.setMessage(getString(R.string.loading))
            dialog!!.setCancelable(false)
            dialog!!.show()
        }

        protected override fun doInBackground(vararg params: Void?): List<Audios> {
            return MyMedia.getAudio(context)
        }

        protected override fun onPostExecute(audios: List<Audios>) {
            super.onPostExecute(audios)
            dialog!!.cancel()
            // An empty query result shows the no-file text and leaves filesHashMap and arrFiles as
            // they were.
            if (audios.isEmpty()) {
                visiable()
                return
            }
            // The cast does not copy, so removing from list also removes from audios. The later
            // map and arrFiles fills therefore see only the filtered items.
            val list = audios as MutableList<Audios>
            // Iterating backward keeps the indices still to visit valid after each removal.
            for (i in list.indices.reversed()) {
                if (!list[i].data!!.contains(Config.PATH)) list.removeAt(i)
            }
            // The map is replaced even when nothing passes the filter; it then stays empty, so
            // searchFile returns at once.
            filesHashMap = HashMap()
            if (list.isEmpty()) {
                requireView().findViewById<TextView>(R.id.tvNoFileAudio).visibility = View.VISIBLE
                requireView().findViewById<CRecyclerView>(R.id.lvFiles).visibility = View.GONE
            } else {
                requireView().findViewById<TextView>(R.id.tvNoFileAudio).visibility = View.GONE
                requireView().findViewById<CRecyclerView>(R.id.lvFiles).visibility = View.VISIBLE
                for (i in audios.indices) {
                    filesHashMap!![i] = audios[i]
                }
            }
            listStudioAudioAdapter!!.clear()
            listStudioAudioAdapter!!.addAll(list)
            arrFiles = ArrayList()
            arrFiles!!.addAll(audios)
        }
    }

    /**
     * Deletes every selected item from the media store and from disk, then removes it from the
     * adapter, arrFiles and filesHashMap.
     */
    private inner class DeleteAsyncTask : AsyncTask<Void?, Void?, List<Audios>>() {
        private var progressDialog: ProgressDialog? = null
        protected override fun onPreExecute() {
            super.onPreExecute()
            progressDialog = ProgressDialog(requireActivity())
            progressDialog!!.setMessage(getString(R.string.loading))
            progressDialog!!.setCancelable(false)
            progressDialog!!.show()
        }

        protected override fun doInBackground(vararg voids: Void?): List<Audios> {
            // Walks indices from high to low, so each removal posted to the UI thread leaves lower
            // indices pointing at the same items.
            for (i in arrFiles!!.indices.reversed()) {
                if (arrFiles!![i].isSelect) {
                    MyMedia.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, activity, arrFiles!![i].id)
                    MyMedia.scanFile(requireActivity(), arrFiles!![i].data!!)
                    File(arrFiles!![i].data).delete()
                    // The list removals happen on the main thread because the adapter must be
                    // changed and notified there.
                    requireActivity().runOnUiThread {
                        listStudioAudioAdapter!!.list.removeAt(i)
                        listStudioAudioAdapter!!.notifyItemRemoved(i)
                        filesHashMap!!.values.remove(arrFiles!!.removeAt(i))
                    }
                }
            }
            return arrFiles!!
        }

        /**
         * The no-file text and list visibility follow whether the returned list is empty. Two
         * EventBus string events are then posted, so other screens can refresh their lists after
         * the deletion.
         */
        protected override fun onPostExecute(audios: List<Audios>) {
            super.onPostExecute(audios)
            if (audios.isEmpty()) {
                requireView().findViewById<TextView>(R.id.tvNoFileAudio).visibility = View.VISIBLE
                requireView().findViewById<CRecyclerView>(R.id.lvFiles).visibility = View.GONE
            } else {
                requireView().findViewById<TextView>(R.id.tvNoFileAudio).visibility = View.GONE
                requireView().findViewById<CRecyclerView>(R.id.lvFiles).visibility = View.VISIBLE
            }
            EventBus.getDefault().post("update list mussic cutter")
            EventBus.getDefault().post("update mussic merger")
            progressDialog!!.cancel()
        }
    }

    companion object {
        /**
         * The only place onResult is set, so the host passes its callback when it creates the
         * fragment.
         */
        fun newInstance(onResult: OnResult): StudioAudioScreen {
            val studioAudioScreen = StudioAudioScreen()
            studioAudioScreen.onResult = onResult
            return studioAudioScreen
        }
    }
}
