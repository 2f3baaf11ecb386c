/*
 * Lists the device's videos in a three-column grid and filters them by title, following the same
 * path as the audio list. onViewCreated sets MainActivity's static shown flag and registers for
 * EventBus strings. After the permission check it calls initData, which installs an empty adapter
 * and loads on a LoadVideoAsyncTask. The result fills the adapter, is kept whole in listVideo for
 * searchItem, and starts a VideoThumbnailLoader thread. A tap opens MainVideoCutter with the
 * video's path, duration and title as separate extras.
 */
package com.ixralio.mp3merger.videocutter.videomerger.screen

import android.Manifest
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ixralio.mp3merger.videocutter.videomerger.R
import com.ixralio.mp3merger.videocutter.videomerger.adapter.ListVideoAdapter
import com.ixralio.mp3merger.videocutter.videomerger.component.activity.MainActivity
import com.ixralio.mp3merger.videocutter.videomerger.component.activity.MainVideoCutter
import com.ixralio.mp3merger.videocutter.videomerger.component.contentProvider.MyMedia
import com.ixralio.mp3merger.videocutter.videomerger.model.Videos
import com.ixralio.mp3merger.videocutter.videomerger.untils.Toolbox
import com.ixralio.mp3merger.videocutter.videomerger.widget.CRecyclerView
import com.ixralio.mp3merger.videocutter.videomerger.widget.RecyclerItemClickListener

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * Lists the device's videos in a grid; a tap opens the video cutter on that video.
 */
class VideoCutterScreen : Fragment(), View.OnClickListener {

    /**
     * This is the host, cast in onViewCreated; the cast throws if the host is not a MainActivity.
     */
    private var mainActivity: MainActivity? = null
    /**
     * This is the load in flight, which the next initData cancels.
     */
    private var loadVideoAsyncTask: LoadVideoAsyncTask? = null
    /**
     * This holds the whole result of the last finished load and is the source searchItem filters
     * from. It is null before the first load.
     */
    var listVideo: ArrayList<Videos>? = null
    var listVideoAdapter: ListVideoAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_video_cutter, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mainActivity = activity as MainActivity?
        MainActivity.FRM_VIDEO_CUT_SHOW = true
        // This registration is paired with the unregister in onDestroyView, since EventBus throws
        // when a subscriber that is still registered registers again.
        EventBus.getDefault().register(this)
        requireView().findViewById<TextView>(R.id.tvTitleToolbar1).text = getString(R.string.video_cutter)
        // From Android 6.0 loading waits on the runtime permission check. Earlier versions load at
        // once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            askForPermission()
        } else {
            initData()
        }
        initControl()
    }

    /**
     * Every posted String arrives here. Only the exact text "update list video cutter" reloads.
     */
    @Subscribe
    fun callBack(callBack: String) {
        when (callBack) {
            "update list video cutter" -> initData()
        }
    }

    override fun onDestroyView() {
        MainActivity.FRM_VIDEO_CUT_SHOW = false
        EventBus.getDefault().unregister(this)
        super.onDestroyView()
    }

    /**
     * Each call installs a new empty adapter and a new vertical three-column GridLayoutManager, so
     * earlier rows vanish until the load ends.
     */
    fun initData() {
        mainActivity!!.creatFolderParent()
        listVideoAdapter = ListVideoAdapter(requireActivity(), ArrayList())
        requireView().findViewById<CRecyclerView>(R.id.lvVideoCutter).layoutManager =
            GridLayoutManager(requireActivity(), 3, RecyclerView.VERTICAL, false)
        requireView().findViewById<CRecyclerView>(R.id.lvVideoCutter).adapter = listVideoAdapter

        // A cancelled AsyncTask skips onPostExecute, so an older load cannot overwrite newer rows.
        if (loadVideoAsyncTask != null) {
            loadVideoAsyncTask!!.cancel(true)
            loadVideoAsyncTask = null
        }
        // Each load gets a new pool with 60 core threads, at most 80 threads and a queue of 80.
        // With core time-out on, idle threads end after 10 seconds.
        val threadPoolExecutor = ThreadPoolExecutor(60, 80, 10, TimeUnit.SECONDS, LinkedBlockingQueue<Runnable>(80))
        threadPoolExecutor.allowCoreThreadTimeOut(true)
        loadVideoAsyncTask = LoadVideoAsyncTask(requireActivity())
        try {
            // If the pool hand-off throws, it falls back to execute() on AsyncTask's default
            // serial executor.
            loadVideoAsyncTask!!.executeOnExecutor(threadPoolExecutor)
        } catch (e: Exception) {
            loadVideoAsyncTask!!.execute()
        }
    }

    inner class LoadVideoAsyncTask(private val context: Context) :
        AsyncTask<Void?, Void?, List<Videos>>() {
        /**
         * This gives code that receives only the task a way to reach the fragment;
         * VideoThumbnailLoader receives the task in onPostExecute.
         */
        val screen: VideoCutterScreen = this@VideoCutterScreen
        private var dialog: ProgressDialog? = null

        override fun onPreExecute() {
            super.onPreExecute()
            requireView().findViewById<TextView>(R.id.tvNoVideoCutter).visibility = View.GONE
            dialog = ProgressDialog(context)
            dialog!!.setMessage(getString(R.string.loading))
            dialog!!.setCancelable(false)
            dialog!!.show()
        }

        /**
         * This runs off the main thread and reads from MyMedia.uriVideo.
         */
        override fun doInBackground(vararg params: Void?): List<Videos> {
            return MyMedia.getVideo(context, MyMedia.uriVideo)
        }

        /**
         * This runs on the main thread. Rows are filled first, then thumbnails are loaded on a
         * plain Thread given this task, and only then is the dialog closed.
         */
        override fun onPostExecute(videos: List<Videos>) {
            super.onPostExecute(videos)
            showList(videos)
            listVideoAdapter!!.clear()
            listVideoAdapter!!.addAll(videos)
            // The source is a separate copy, so searches that clear the adapter leave it intact.
            listVideo = ArrayList()
            listVideo!!.addAll(videos)
            Thread(VideoThumbnailLoader(this)).start()
            dialog!!.cancel()
        }
    }

    /**
     * The match is a case-insensitive substring test on the title, and an empty keyword keeps
     * every video. Before the first load, or when it found nothing, the adapter is untouched.
     */
    fun searchItem(keyword: String) {
        if (listVideo == null || listVideo!!.size == 0) {
            return
        }
        val query = keyword.toLowerCase()
        val filteredList = listVideo!!.filter { it.title.toString().toLowerCase().contains(query) }
        showList(filteredList)
        listVideoAdapter!!.clear()
        listVideoAdapter!!.addAll(filteredList)
    }

    /**
     * Shows the list, or the "no files" text when [items] is empty.
     */
    private fun showList(items: List<Videos>) {
        if (items.isEmpty()) {
            requireView().findViewById<TextView>(R.id.tvNoVideoCutter).visibility = View.VISIBLE
            requireView().findViewById<CRecyclerView>(R.id.lvVideoCutter).visibility = View.GONE
        } else {
            requireView().findViewById<TextView>(R.id.tvNoVideoCutter).visibility = View.GONE
            requireView().findViewById<CRecyclerView>(R.id.lvVideoCutter).visibility = View.VISIBLE
        }
    }

    private fun initControl() {
        requireView().findViewById<EditText>(R.id.edtSearchToolbar1).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                searchItem(s.toString())
            }

            override fun afterTextChanged(s: Editable) {}
        })

        // position indexes the adapter's filtered list, so the video opened is the one tapped.
        requireView().findViewById<CRecyclerView>(R.id.lvVideoCutter).addOnItemTouchListener(
            RecyclerItemClickListener(requireActivity(), object : RecyclerItemClickListener.OnItemClickListener {
                override fun onItemClick(view: View?, position: Int) {
                    val videos = listVideoAdapter!!.list[position]
                    val intent = Intent(requireActivity(), MainVideoCutter::class.java)
                    intent.putExtra("put path video", videos.data)
                    // The duration is passed as an Int, next to the path and title extras.
                    intent.putExtra("put duration video", videos.duration.toInt())
                    intent.putExtra("put title video", videos.title)
                    startActivity(intent)
                }
            })
        )

        requireView().findViewById<ImageView>(R.id.imBackToolbar1).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.imSearchToolbar1).setOnClickListener(this)
    }

    /**
     * Back hides the keyboard, then pops the back stack. The search icon toggles the field. A
     * shown field is cleared, which restores the full grid, then hidden behind the title. A hidden
     * field is shown, focused and given the keyboard.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.imBackToolbar1 -> {
                Toolbox.hideSoftKeyboard(requireActivity(), requireView().findViewById<EditText>(R.id.edtSearchToolbar1))
                mainActivity!!.popbackStack()
            }

            R.id.imSearchToolbar1 -> {
                if (requireView().findViewById<EditText>(R.id.edtSearchToolbar1).isShown) {
                    requireView().findViewById<EditText>(R.id.edtSearchToolbar1).setText("")
                    requireView().findViewById<EditText>(R.id.edtSearchToolbar1).visibility = View.GONE
                    requireView().findViewById<TextView>(R.id.tvTitleToolbar1).visibility = View.VISIBLE
                    requireView().findViewById<ImageView>(R.id.imSearchToolbar1).setImageResource(R.drawable.ic_search)
                    Toolbox.hideSoftKeyboard(requireActivity(), requireView().findViewById<EditText>(R.id.edtSearchToolbar1))
                } else {
                    requireView().findViewById<EditText>(R.id.edtSearchToolbar1).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.tvTitleToolbar1).visibility = View.GONE
                    requireView().findViewById<ImageView>(R.id.imSearchToolbar1).setImageResource(R.drawable.ic_close)
                    requireView().findViewById<EditText>(R.id.edtSearchToolbar1).requestFocus()
                    Toolbox.showSoftKeybroad(requireActivity())
                }
            }
        }
    }

    /**
     * This loads at once only when all three permissions are granted. Otherwise it requests them
     * and leaves loading to onRequestPermissionsResult.
     */
    fun askForPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.WRITE_SETTINGS) == PackageManager.PERMISSION_GRANTED
            ) {
                initData()
            } else {
                requestPermissions(
                    arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_SETTINGS),
                    MainActivity.MY_PERMISSIONS_REQUEST_STORAGE
                )
            }
        } else {
            initData()
        }
    }

    /**
     * Only index 0, READ_EXTERNAL_STORAGE in the requested order, decides whether loading starts.
     * Other request codes are ignored.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == MainActivity.MY_PERMISSIONS_REQUEST_STORAGE) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                initData()
            }
        }
    }
}
