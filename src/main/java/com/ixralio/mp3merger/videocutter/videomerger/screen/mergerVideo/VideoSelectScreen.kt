/*
 * Fragment that loads the device's videos through MyMedia on a background task, shows them in a
 * three-column grid, and builds an ordered selection in a horizontal strip above it. Tapping a
 * grid item appends it to the strip and marks it selected. Tapping a strip item removes it and
 * clears the flag on matching grid items. A search box filters the cached full list by title. The
 * confirm button needs at least two picks before it tells the parent VideoMergerScreen to move on.
 * Build it with getInstance so the parent reference is set before confirm is pressed.
 */
package com.ixralio.mp3merger.videocutter.videomerger.screen.mergerVideo

import android.app.ProgressDialog
import android.content.Context
import android.media.MediaMetadataRetriever
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixralio.mp3merger.videocutter.videomerger.R
import com.ixralio.mp3merger.videocutter.videomerger.adapter.ListVideoAdapter
import com.ixralio.mp3merger.videocutter.videomerger.adapter.SelectVideoAdapter
import com.ixralio.mp3merger.videocutter.videomerger.component.contentProvider.MyMedia
import com.ixralio.mp3merger.videocutter.videomerger.model.Videos
import com.ixralio.mp3merger.videocutter.videomerger.screen.VideoMergerScreen
import com.ixralio.mp3merger.videocutter.videomerger.widget.CRecyclerView
import com.ixralio.mp3merger.videocutter.videomerger.widget.RecyclerItemClickListener
import java.util.Locale
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class VideoSelectScreen : Fragment(), View.OnClickListener {

    /**
     * Holds the picks in tap order; getArrSelect hands out its list.
     */
    private var selectVideoAdapter: SelectVideoAdapter? = null
    /**
     * Set only by getInstance; onClick relies on it being non-null.
     */
    private var videoMergerScreen: VideoMergerScreen? = null
    /**
     * Kept so a later initData call can cancel a load that is still running before starting a new
     * one.
     */
    private var loadVideoAsyncTask: LoadVideoAsyncTask? = null
    /**
     * Full result of the last load, kept apart from the adapter's list, which searchItem replaces
     * with filtered subsets.
     */
    var listVideo: ArrayList<Videos>? = null
    var listVideoAdapter: ListVideoAdapter? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_video_select, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initData()
        initControl()
    }

    fun initData() {
        // Uses requireView, so this must run after onCreateView has returned a view, as
        // onViewCreated guarantees.
        selectVideoAdapter = SelectVideoAdapter(requireActivity(), ArrayList())
        // One span with horizontal orientation gives a single scrolling row.
        val gridLayoutManager = GridLayoutManager(requireActivity(), 1, RecyclerView.HORIZONTAL, false)
        requireView().findViewById<CRecyclerView>(R.id.lvSelectedVideo).layoutManager =
            gridLayoutManager
        requireView().findViewById<CRecyclerView>(R.id.lvSelectedVideo).adapter =
            selectVideoAdapter
        this.listVideoAdapter =
            ListVideoAdapter(requireActivity(), java.util.ArrayList())
        val gridLayoutManager2 = GridLayoutManager(requireActivity(), 3, RecyclerView.VERTICAL, false)
        requireView().findViewById<CRecyclerView>(R.id.lvVideoSelect).layoutManager =
            gridLayoutManager2
        requireView().findViewById<CRecyclerView>(R.id.lvVideoSelect).adapter = listVideoAdapter
        if (this.loadVideoAsyncTask != null) {
            // cancel(true) also interrupts the background thread if doInBackground is already
            // running.
            loadVideoAsyncTask!!.cancel(true)
            loadVideoAsyncTask = null
        }
        // Pool of 60 core and 80 maximum threads with an 80-slot queue; with
        // allowCoreThreadTimeOut, even core threads end after 10 idle seconds.
        val threadPoolExecutor = ThreadPoolExecutor(
            60,
            80,
            10,
            TimeUnit.SECONDS,
            LinkedBlockingQueue<Runnable>(80)
        )
        threadPoolExecutor.allowCoreThreadTimeOut(true)
        loadVideoAsyncTask = LoadVideoAsyncTask(requireActivity())
        try {
            loadVideoAsyncTask!!.executeOnExecutor(threadPoolExecutor)
        } catch (e: java.lang.Exception) {
            // Fall back to the default executor if the pool cannot take the task
            loadVideoAsyncTask!!.execute()
        }
    }

    private fun initControl() {
        requireView().findViewById<CRecyclerView>(R.id.lvVideoSelect).addOnItemTouchListener(
            RecyclerItemClickListener(
                requireActivity(),
                object : RecyclerItemClickListener.OnItemClickListener {
                    override fun onItemClick(view: View?, position: Int) {
                        // isSelect is not checked, so tapping the same video twice appends it
                        // twice.
                        val videos = listVideoAdapter!!.list[position]
                        listVideoAdapter!!.list[position].isSelect = true
                        selectVideoAdapter!!.add(videos)
                        requireView().findViewById<CRecyclerView>(R.id.lvSelectedVideo)
                            .scrollToPosition(selectVideoAdapter!!.list.size - 1)
                        setVisiablelv(true)
                    }
                })
        )
        requireView().findViewById<CRecyclerView>(R.id.lvSelectedVideo).addOnItemTouchListener(
            RecyclerItemClickListener(
                requireActivity(),
                object : RecyclerItemClickListener.OnItemClickListener {
                    override fun onItemClick(view: View?, position: Int) {
                        // The entry is captured before removal so its data can be matched against
                        // the grid below.
                        val videos = selectVideoAdapter!!.list[position]
                        selectVideoAdapter!!.list.removeAt(position)
                        selectVideoAdapter!!.notifyItemRemoved(position)
                        // The strip is hidden once the last pick is removed, so an empty strip
                        // takes no space.
                        if (selectVideoAdapter!!.list.isEmpty()) {
                            setVisiablelv(false)
                        } else {
                            setVisiablelv(true)
                        }
                        // Matches on data, the same value used as the thumbnail data source, and
                        // clears every grid entry that matches in the currently shown list.
                        val listSize: Int = listVideoAdapter!!.list.size
                        for (index in 0 until listSize) {
                            if (videos.data == listVideoAdapter!!.list[index].data) {
                                listVideoAdapter!!.list[index].isSelect = false
                            }
                        }
                    }
                })
        )
        requireView().findViewById<ImageView>(R.id.imSuccessVideoSelect).setOnClickListener(this)
    }

    override fun onClick(view: View) {
        if (view.id == R.id.imSuccessVideoSelect) {
            // For example, with one pick the toast is shown and the screen stays put; with two or
            // more, control passes to the parent.
            if (selectVideoAdapter!!.list.size < 2) {
                Toast.makeText(
                    requireActivity(),
                    getString(R.string.select_audio),
                    Toast.LENGTH_LONG
                ).show()
                return
            }
            videoMergerScreen!!.scollPager()
        }
    }

    /**
     * Inner class so its callbacks can reach the fragment's views and adapters.
     */
    inner class LoadVideoAsyncTask(private val context: Context) :
        AsyncTask<Void?, Void?, List<Videos>>() {
        private var dialog: ProgressDialog? = null

        /**
         * Runs on the main thread before the query; the non-cancelable dialog blocks the screen
         * until onPostExecute closes it.
         */
        override fun onPreExecute() {
            super.onPreExecute()
            requireView().findViewById<TextView>(R.id.tvNoVideo).visibility = View.GONE
            this.dialog = ProgressDialog(context)
            this.dialog!!.setMessage("Loading.....")
            this.dialog!!.setCancelable(false)
            this.dialog!!.show()
        }

        protected override fun doInBackground(vararg params: Void?): List<Videos> {

            // Runs off the main thread, so only the media query happens here and no views are
            // touched.
            return MyMedia.getVideo(requireActivity(), MyMedia.uriVideo)
        }

        /**
         * Back on the main thread: the empty-state text and grid visibility are toggled against
         * each other, then the adapter is refilled.
         */
        override fun onPostExecute(listVideo: List<Videos>) {
            super.onPostExecute(listVideo)
            if (listVideo.isEmpty()) {
                requireView().findViewById<TextView>(R.id.tvNoVideo).visibility = View.VISIBLE
                requireView().findViewById<CRecyclerView>(R.id.lvVideoSelect).visibility = View.GONE
            } else {
                requireView().findViewById<TextView>(R.id.tvNoVideo).visibility = View.GONE
                requireView().findViewById<CRecyclerView>(R.id.lvVideoSelect).visibility =
                    View.VISIBLE
            }
            listVideoAdapter!!.clear()
            listVideoAdapter!!.addAll(listVideo)
            // A separate list, so filtering the adapter later never shrinks the source that
            // searchItem filters from.
            this@VideoSelectScreen.listVideo = ArrayList()
            this@VideoSelectScreen.listVideo!!.addAll(listVideo)
            // Load the first frame of each video as its thumbnail in the background
            Thread(object : Runnable {
                override fun run() {
                    // Frames are read one video at a time on a single thread, and the grid updates
                    // item by item. Index i matches the adapter position because the adapter was
                    // just filled in the same order.
                    for (i in this@VideoSelectScreen.listVideo!!.indices) {
                        try {
                            val mediaMetadataRetriever = MediaMetadataRetriever()
                            mediaMetadataRetriever.setDataSource(this@VideoSelectScreen.listVideo!![i].data)
                            // Time 0 requests the frame at the very start of the video.
                            val bitmap = mediaMetadataRetriever.getFrameAtTime(0)
                            // Released straight after the frame is read, so each loop pass frees
                            // its retriever.
                            mediaMetadataRetriever.release()
                            this@VideoSelectScreen.listVideo!![i].image = bitmap
                            // The view is null once the fragment's view is gone, and then no
                            // refresh is posted. post moves the adapter notification onto the main
                            // thread.
                            view?.post { listVideoAdapter!!.notifyItemChanged(i) }
                        } catch (e: Exception) {
                        }
                    }
                }
            }).start()
            // The dialog closes as soon as the thumbnail thread starts, so the grid shows first
            // and images fill in afterwards. Any video that throws keeps no image, and the loop
            // goes on to the next one.
            this.dialog!!.cancel()
        }
    }

    /**
     * Only the selected-video strip is toggled; the grid's visibility is handled by the loader and
     * searchItem.
     */
    fun setVisiablelv(visiable: Boolean) {
        if (visiable) {
            requireView().findViewById<CRecyclerView>(R.id.lvSelectedVideo).visibility = View.VISIBLE
        } else {
            requireView().findViewById<CRecyclerView>(R.id.lvSelectedVideo).visibility = View.GONE
        }
    }

    fun getArrSelect(): ArrayList<Videos>{
        // Returns the adapter's own list, not a copy; the cast assumes that list is an ArrayList.
        return selectVideoAdapter!!.list as ArrayList<Videos>
    }

    fun searchItem(strSearch: String) {
        // Before the first load finishes, or when it found nothing, a search changes nothing.
        if (listVideo == null || listVideo!!.size == 0) {
           return
        }
        val query = strSearch.lowercase(Locale.getDefault())
        // An empty query restores the full cached list; a query of only spaces is not empty and
        // filters on titles containing spaces.
        if ("" == query) {
            listVideoAdapter!!.clear()
            listVideoAdapter!!.addAll(listVideo!!)
            requireView().findViewById<TextView>(R.id.tvNoVideo).visibility = View.GONE
            requireView().findViewById<CRecyclerView>(R.id.lvVideoSelect).visibility = View.VISIBLE
        } else {
            val arrayList = ArrayList<Videos>()
            for (i in listVideo!!.indices) {
                // Case-insensitive substring match on title: "Trip" matches "my trip 2". Titles
                // are assumed non-null.
                if (listVideo!![i].title!!.lowercase(Locale.getDefault())
                        .contains(strSearch.lowercase(
                            Locale.getDefault()
                        ))
                ) {
                    arrayList.add(listVideo!![i])
                }
            }
            // No matches swaps the grid for the no-video text, as an empty load does.
            if (arrayList.size == 0) {
                requireView().findViewById<TextView>(R.id.tvNoVideo).visibility = View.VISIBLE
                requireView().findViewById<CRecyclerView>(R.id.lvVideoSelect).visibility = View.GONE
            } else {
                requireView().findViewById<TextView>(R.id.tvNoVideo).visibility = View.GONE
                requireView().findViewById<CRecyclerView>(R.id.lvVideoSelect).visibility = View.VISIBLE
            }
            listVideoAdapter!!.clear()
            listVideoAdapter!!.addAll(arrayList)
        }
    }

    companion object {
        @JvmStatic
        fun getInstance(videoMergerScreen: VideoMergerScreen): VideoSelectScreen {
            val fragment = VideoSelectScreen()
            fragment.videoMergerScreen = videoMergerScreen
            return fragment
        }
    }
}
