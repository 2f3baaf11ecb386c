/*
 * Shows the video files whose path contains Config.PATH and lets the user filter them by title,
 * select them and delete them. When the view is created, a background task queries MyMedia and
 * keeps only matching videos. It then fills the shared companion listVideo, the adapter and
 * filesHashMap, which maps each video's load-time position to the video. selectItem and
 * longClickItem change flags on list items and refresh the adapter. deleteItem runs a second task
 * that removes selected videos from the media store and disk, updates the three collections, and
 * posts EventBus strings for other screens.
 */
package com.ixralio.mp3merger.videocutter.videomerger.screen.studio

import android.app.ProgressDialog
import android.content.Context
import android.os.AsyncTask
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.ixralio.mp3merger.videocutter.videomerger.R
import com.ixralio.mp3merger.videocutter.videomerger.adapter.ListStudioVideoAdapter
import com.ixralio.mp3merger.videocutter.videomerger.component.contentProvider.MyMedia
import com.ixralio.mp3merger.videocutter.videomerger.model.Videos
import com.ixralio.mp3merger.videocutter.videomerger.untils.Config
import com.ixralio.mp3merger.videocutter.videomerger.widget.CRecyclerView
import java.io.File
import java.util.Locale
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import org.greenrobot.eventbus.EventBus

class StudioVideoScreen : Fragment() {
    /**
     * Kept so that a reload or onDestroy can cancel a load still running.
     */
    private var loadVideoAsyncTask: LoadVideoAsyncTask? = null
    private var deleteAsyncTask: DeleteAsyncTask? = null
    var listStudioVideoAdapter: ListStudioVideoAdapter? = null
    /**
     * Stays null until a load finds at least one video, so searchFile does nothing before then;
     * its keys are positions in load order.
     */
    var filesHashMap: HashMap<Int, Videos>? = null
    /**
     * Only newInstance sets this, so longClickItem needs the fragment to have been made there.
     */
    private var onResult: OnResult? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_studio_video, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initData()
        initControl()
    }

    /**
     * Sets isStauts on every item, redraws, then tells the host through onResult.
     */
    fun longClickItem() {
        for (i in listVideo.indices) {
            listVideo[i].isStauts = true
        }
        listStudioVideoAdapter!!.notifyDataSetChanged()
        onResult!!.longClickItem()
    }

    /**
     * Clears both the isStauts and isSelect flags on every item, undoing longClickItem and any
     * selection.
     */
    fun resetData() {
        for (i in listVideo.indices) {
            listVideo[i].isStauts = false
            listVideo[i].isSelect = false
        }
        listStudioVideoAdapter!!.notifyDataSetChanged()
    }

    /**
     * Cancels any earlier delete task first, so only the latest one is tracked; with nothing
     * listed, no task starts.
     */
    fun deleteItem() {
        if (listVideo.size == 0) return
        if (deleteAsyncTask != null) {
            deleteAsyncTask!!.cancel(true)
            deleteAsyncTask = null
        }
        deleteAsyncTask = DeleteAsyncTask()
        deleteAsyncTask!!.execute()
    }

    /**
     * Shows the empty-state text in place of the list.
     */
    fun visiable() {
        requireView().findViewById<TextView>(R.id.tvNoFileVideo).visibility = View.VISIBLE
        requireView().findViewById<CRecyclerView>(R.id.lvFiles).visibility = View.GONE
    }

    /**
     * A position of -1 toggles all items, and any other position toggles just that one.
     */
    fun selectItem(position: Int) {
        if (listVideo.size == 0) return
        if (position == -1) { // select all
            // The loop runs from the end so index 0 is flipped last. Every item therefore gets the
            // opposite of item 0's original state: if item 0 was unselected, all become selected,
            // whatever their own state.
            var i = listVideo.size - 1
            while (i >= 0) {
                listVideo[i].isSelect = !listVideo[0].isSelect
                i--
            }
        } else listVideo[position].isSelect = !listVideo[position].isSelect
        listStudioVideoAdapter!!.notifyDataSetChanged()
    }

    private fun initData() {
        // The adapter starts empty and is filled only when the load task finishes.
        listVideo = ArrayList()
        listStudioVideoAdapter = ListStudioVideoAdapter(requireActivity(), ArrayList(), this)
        requireView().findViewById<CRecyclerView>(R.id.lvFiles).adapter = listStudioVideoAdapter
        if (loadVideoAsyncTask != null) {
            loadVideoAsyncTask!!.cancel(true)
            loadVideoAsyncTask = null
        }
        loadVideoAsyncTask = LoadVideoAsyncTask(requireActivity())
        try {
            // The pool has 60 core and 80 max threads, a 10-second keep-alive and an 80-slot
            // queue. Core timeout lets even core threads end when idle.
            loadVideoAsyncTask!!.executeOnExecutor(
                ThreadPoolExecutor(
                    60, 80, 10, TimeUnit.SECONDS,
                    LinkedBlockingQueue(80)
                ).apply { allowCoreThreadTimeOut(true) }
            )
        } catch (e: Exception) {
            // If the pool cannot take the task, it falls back to AsyncTask's default serial
            // executor.
            loadVideoAsyncTask!!.execute()
        }
    }

    fun searchFile(s: String) {
        if (filesHashMap == null || filesHashMap!!.size == 0) return
        // Filter our Strings
        val s_lower = s.lowercase(Locale.getDefault())
        // An empty query restores every loaded video, taken in sorted key order so the original
        // load order is kept.
        if ("" == s_lower) {
            listVideo = ArrayList()
            for (i in filesHashMap!!.keys.sorted()) {
                val video: Videos? = filesHashMap!![i]
                if (video != null) listVideo.add(video)
            }
            listStudioVideoAdapter!!.clear()
            listStudioVideoAdapter!!.addAll(listVideo)
        } else {
            val videos = ArrayList<Videos>()
            for (i in filesHashMap!!.keys.sorted()) {
                // A case-insensitive substring test on the title, so "cat" matches "My Cat". It
                // throws if a stored video has a null title.
                val matches =
                    filesHashMap!![i]!!.title!!.toString().lowercase(Locale.getDefault())
                        .contains(s.lowercase(Locale.getDefault()))
                if (matches) {
                    val video: Videos? = filesHashMap!![i]
                    if (video != null) videos.add(video)
                }
            }
            listVideo = videos
            listStudioVideoAdapter!!.clear()
            listStudioVideoAdapter!!.addAll(videos)
        }
        // The empty-state text or the list is shown depending on what the adapter now holds.
        if (listStudioVideoAdapter!!.list.isEmpty()) {
            requireView().findViewById<TextView>(R.id.tvNoFileVideo).visibility =
                View.VISIBLE
            requireView().findViewById<CRecyclerView>(R.id.lvFiles).visibility = View.GONE
        } else {
            requireView().findViewById<TextView>(R.id.tvNoFileVideo).visibility = View.GONE
            requireView().findViewById<CRecyclerView>(R.id.lvFiles).visibility =
                View.VISIBLE
        }
    }

    internal inner class LoadVideoAsyncTask(private val context: Context) :
        AsyncTask<Void, Void, MutableList<Videos>>() {

        /**
         * A non-cancelable dialog blocks the screen until onPostExecute closes it.
         */
        private var dialog: ProgressDialog? = null
        override fun onPreExecute() {
            super.onPreExecute()
            requireView().findViewById<TextView>(R.id.tvNoFileVideo).visibility =
                View.GONE
            dialog = ProgressDialog(context)
            dialog!!.setMessage(getString(R.string.loading))
            dialog!!.setCancelable(false)
            dialog!!.show()
        }

        override fun doInBackground(vararg params: Void?): MutableList<Videos> {
            // Runs off the main thread; the fragment's lists are only touched later in
            // onPostExecute.
            return MyMedia.getVideo(context, MyMedia.uriVideo).toMutableList()
        }

        override fun onPostExecute(videos: MutableList<Videos>) {
            super.onPostExecute(videos)
            dialog!!.cancel()
            // With no videos at all, filesHashMap stays null, so searches are ignored.
            if (videos.size == 0) {
                visiable()
                return
            }
            // Removing from the end keeps the indices not yet visited valid. Videos whose data
            // path lacks Config.PATH are dropped.
            for (i in videos.indices.reversed()) {
                if (!videos[i].data!!.contains(Config.PATH)) videos.removeAt(i)
            }
            listVideo = ArrayList()
            listVideo.addAll(videos)
            listStudioVideoAdapter!!.clear()
            listStudioVideoAdapter!!.addAll(listVideo)
            // A fresh map replaces any earlier one. With nothing left after filtering it stays
            // empty, which also stops searchFile.
            filesHashMap = HashMap()
            if (listVideo.size == 0) {
                requireView().findViewById<TextView>(R.id.tvNoFileVideo).visibility =
                    View.VISIBLE
                requireView().findViewById<CRecyclerView>(R.id.lvFiles).visibility =
                    View.GONE
            } else {
                requireView().findViewById<TextView>(R.id.tvNoFileVideo).visibility =
                    View.GONE
                requireView().findViewById<CRecyclerView>(R.id.lvFiles).visibility =
                    View.VISIBLE
                // Key i maps to the video at position i, e.g. 0 to the first kept video.
                for (i in listVideo.indices) {
                    filesHashMap!![i] = listVideo[i]
                }
            }
        }
    }

    inner class DeleteAsyncTask : AsyncTask<Void, Void, MutableList<Videos>>() {
        private var progressDialog: ProgressDialog? = null

        override fun onPreExecute() {
            super.onPreExecute()
            progressDialog = ProgressDialog(requireActivity())
            progressDialog!!.setMessage("Wating....")
            progressDialog!!.setCancelable(false)
            progressDialog!!.show()
        }

        override fun doInBackground(vararg params: Void?): MutableList<Videos> {
            // Walks from the last index down, so each removal at index i leaves the lower indices
            // still to be visited unchanged.
            var i = listVideo.size
            while (--i >= 0) {
                if (listVideo[i].isSelect) {
                    val uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    // Deletes the media-store row by the video's id, then the file at its data
                    // path.
                    MyMedia.delete(uri, requireActivity(), listVideo[i].id.toInt())
                    File(listVideo[i].data).delete()
                    val index = i
                    // The collections feeding the adapter are changed only on the UI thread. The
                    // loop index is copied into a val so each posted block removes the position it
                    // was queued for.
                    requireActivity().runOnUiThread {
                        listStudioVideoAdapter!!.list.removeAt(index)
                        listStudioVideoAdapter!!.notifyItemRemoved(index)
                        // Removes the video from listVideo and then its entry from filesHashMap by
                        // value, which leaves a gap in the map's keys. Sorted iteration in
                        // searchFile still keeps the order.
                        filesHashMap!!.values.remove(listVideo.removeAt(index))
                    }
                }
            }
            return listVideo
        }

        override fun onPostExecute(videos: MutableList<Videos>) {
            super.onPostExecute(videos)
            if (videos.size == 0) {
                requireView().findViewById<TextView>(R.id.tvNoFileVideo).visibility =
                    View.VISIBLE
                requireView().findViewById<CRecyclerView>(R.id.lvFiles).visibility =
                    View.GONE
            } else {
                requireView().findViewById<TextView>(R.id.tvNoFileVideo).visibility =
                    View.GONE
                requireView().findViewById<CRecyclerView>(R.id.lvFiles).visibility =
                    View.VISIBLE
            }
            // Other screens subscribed to these exact strings can reload their lists after files
            // are deleted.
            EventBus.getDefault().post("update list video cutter")
            EventBus.getDefault().post("update audio merger")
            progressDialog!!.cancel()
        }
    }

    interface OnResult {
        fun longClickItem()
    }

    private fun initControl() {}

    override fun onDestroy() {
        // Cancelling stops onPostExecute from running, which would otherwise call requireView
        // after the view is gone.
        if (loadVideoAsyncTask != null) {
            loadVideoAsyncTask!!.cancel(true)
            loadVideoAsyncTask = null
        }
        super.onDestroy()
    }

    companion object {
        /**
         * Shared by every instance of the fragment, and rebuilt by initData and each load.
         */
        var listVideo = mutableListOf<Videos>()

        fun newInstance(onResult: OnResult): StudioVideoScreen {
            val scr = StudioVideoScreen()
            scr.onResult = onResult
            return scr
        }
    }
}
