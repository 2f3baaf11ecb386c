/*
 * Lists the device's audio in a RecyclerView and filters it by title. onViewCreated sets
 * MainActivity's static shown flag and registers for EventBus strings. Once storage permissions
 * are granted it calls initData, which installs an empty adapter and loads the audio off the main
 * thread with LoadAudioAsyncTask. The result fills the adapter and is also kept in listAudios, the
 * unfiltered source that searchItem filters as the search text changes. A tap passes the tapped
 * Audios to MainAudioCutter.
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

import com.ixralio.mp3merger.videocutter.videomerger.R
import com.ixralio.mp3merger.videocutter.videomerger.adapter.ListAudioAdapter
import com.ixralio.mp3merger.videocutter.videomerger.component.activity.MainActivity
import com.ixralio.mp3merger.videocutter.videomerger.component.activity.MainAudioCutter
import com.ixralio.mp3merger.videocutter.videomerger.component.contentProvider.MyMedia
import com.ixralio.mp3merger.videocutter.videomerger.model.Audios
import com.ixralio.mp3merger.videocutter.videomerger.untils.Toolbox
import com.ixralio.mp3merger.videocutter.videomerger.widget.CRecyclerView
import com.ixralio.mp3merger.videocutter.videomerger.widget.RecyclerItemClickListener

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * Lists the device's mp3 files; a tap opens the audio cutter on that file.
 */
class AudioCutterScreen : Fragment(), View.OnClickListener {

    /**
     * This is the host activity, cast in onViewCreated; the cast throws if the host is not a
     * MainActivity.
     */
    private var mainActivity: MainActivity? = null
    private var listAudioAdapter: ListAudioAdapter? = null
    /**
     * This holds the unfiltered result of the last finished load. It is null until then and is the
     * source every search filters from.
     */
    private var listAudios: ArrayList<Audios>? = null
    /**
     * This is the load in flight, kept so the next initData can cancel it before starting another.
     */
    private var loadAudioAsyncTask: LoadAudioAsyncTask? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_audio_cutter, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mainActivity = activity as MainActivity?
        MainActivity.FRM_AUDIO_CUT_SHOW = true
        // This registration is paired with the unregister in onDestroyView, since EventBus throws
        // when a subscriber that is still registered registers again.
        EventBus.getDefault().register(this)
        requireView().findViewById<TextView>(R.id.tvTitleToolbar1).text = getString(R.string.music_cutter)
        // From Android 6.0 storage access is granted at run time, so loading waits on
        // askForPermission. Earlier versions load at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            askForPermission()
        } else {
            initData()
        }
        initControl()
    }

    /**
     * EventBus hands every posted String to this method. Only the exact text "update list mussic
     * cutter" reloads; other strings are ignored.
     */
    @Subscribe
    fun callBack(callBack: String) {
        when (callBack) {
            "update list mussic cutter" -> initData()
        }
    }

    override fun onDestroyView() {
        MainActivity.FRM_AUDIO_CUT_SHOW = false
        EventBus.getDefault().unregister(this)
        super.onDestroyView()
    }

    /**
     * Each call replaces the adapter with an empty one, so rows from an earlier load vanish until
     * the new load ends.
     */
    fun initData() {
        mainActivity!!.creatFolderParent()
        listAudioAdapter = ListAudioAdapter("music cutter", requireActivity(), ArrayList())
        requireView().findViewById<CRecyclerView>(R.id.lvAudioCutter).adapter = listAudioAdapter

        // A cancelled AsyncTask skips onPostExecute, so an older load cannot overwrite the newer
        // one's rows.
        if (loadAudioAsyncTask != null) {
            loadAudioAsyncTask!!.cancel(true)
            loadAudioAsyncTask = null
        }
        // Each load gets a new pool with 60 core threads, at most 80 threads and a queue of 80.
        // Because core time-out is on, idle threads end after 10 seconds.
        val queue = LinkedBlockingQueue<Runnable>(80)
        val executor = ThreadPoolExecutor(60, 80, 10, TimeUnit.SECONDS, queue)
        executor.allowCoreThreadTimeOut(true)
        loadAudioAsyncTask = LoadAudioAsyncTask(requireActivity())
        try {
            // If handing the task to the pool throws, it falls back to execute(), which uses
            // AsyncTask's default serial executor.
            loadAudioAsyncTask!!.executeOnExecutor(executor)
        } catch (e: Exception) {
            loadAudioAsyncTask!!.execute()
        }
    }

    private inner class LoadAudioAsyncTask(private val context: Context) :
        AsyncTask<Void, Void, List<Audios>>() {
        /**
         * The loading dialog is modal and cannot be cancelled by the user; it stays up from
         * onPreExecute until the result arrives.
         */
        private var dialog: ProgressDialog? = null

        override fun onPreExecute() {
            super.onPreExecute()
            requireView().findViewById<TextView>(R.id.tvNoAudioCutter).visibility = View.GONE
            dialog = ProgressDialog(context)
            dialog!!.setMessage(getString(R.string.loading))
            dialog!!.setCancelable(false)
            dialog!!.show()
        }

        override fun doInBackground(vararg params: Void): List<Audios> {
            return MyMedia.getAudio(context)
        }

        /**
         * This runs back on the main thread: it closes the dialog, shows either the list or the
         * empty text, then replaces the adapter's rows.
         */
        override fun onPostExecute(audios: List<Audios>) {
            super.onPostExecute(audios)
            dialog!!.cancel()
            showList(audios)
            listAudioAdapter!!.clear()
            listAudioAdapter!!.addAll(audios)
            // The source is a separate copy, so a search that clears and refills the adapter
            // leaves it intact.
            listAudios = ArrayList()
            listAudios!!.addAll(audios)
        }
    }

    /**
     * The match is a case-insensitive substring test on the title; "ro" keeps both "Rock" and
     * "Intro". An empty keyword matches every title, so clearing the field restores the full list.
     * Before the first load, or when the load found nothing, the adapter is left as it is.
     */
    fun searchItem(keyword: String) {
        if (listAudios == null || listAudios!!.size == 0) {
            return
        }
        val query = keyword.toLowerCase()
        val filteredModelList = listAudios!!.filter { it.title.toString().toLowerCase().contains(query) }
        showList(filteredModelList)
        listAudioAdapter!!.clear()
        listAudioAdapter!!.addAll(filteredModelList)
    }

    /**
     * Shows the list, or the "no files" text when [items] is empty.
     */
    private fun showList(items: List<Audios>) {
        if (items.isEmpty()) {
            requireView().findViewById<TextView>(R.id.tvNoAudioCutter).visibility = View.VISIBLE
            requireView().findViewById<CRecyclerView>(R.id.lvAudioCutter).visibility = View.GONE
        } else {
            requireView().findViewById<TextView>(R.id.tvNoAudioCutter).visibility = View.GONE
            requireView().findViewById<CRecyclerView>(R.id.lvAudioCutter).visibility = View.VISIBLE
        }
    }

    private fun initControl() {
        // The list is filtered on every text change, including the clearing done when search
        // closes.
        requireView().findViewById<EditText>(R.id.edtSearchToolbar1).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                searchItem(s.toString())
            }

            override fun afterTextChanged(s: Editable) {}
        })

        // position indexes the adapter's own list, which holds the filtered rows, so the row
        // opened is the one tapped.
        requireView().findViewById<CRecyclerView>(R.id.lvAudioCutter).addOnItemTouchListener(
            RecyclerItemClickListener(requireActivity(), object : RecyclerItemClickListener.OnItemClickListener {
                override fun onItemClick(view: View?, position: Int) {
                    val audios = listAudioAdapter!!.list[position]
                    val intent = Intent(requireActivity(), MainAudioCutter::class.java)
                    // The whole Audios object travels under the key "put edit audio".
                    intent.putExtra("put edit audio", audios)
                    startActivity(intent)
                }
            })
        )

        requireView().findViewById<ImageView>(R.id.imBackToolbar1).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.imSearchToolbar1).setOnClickListener(this)
    }

    /**
     * Back hides the keyboard before popping the back stack. The search icon toggles the field. A
     * shown field is cleared, which refilters to the full list, then hidden behind the title. A
     * hidden field is shown, focused and given the keyboard.
     */
    override fun onClick(v: View) {
        when (v.id) {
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
     * This loads at once only if all three permissions are already granted. Otherwise it asks for
     * all three and leaves loading to onRequestPermissionsResult.
     */
    fun askForPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val permissionCheck = ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)
            val writePermission = ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
            val settingPermission = ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.WRITE_SETTINGS)
            if (permissionCheck == PackageManager.PERMISSION_GRANTED && writePermission == PackageManager.PERMISSION_GRANTED && settingPermission == PackageManager.PERMISSION_GRANTED) {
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
     * Results come back in the order requested, so index 0 is READ_EXTERNAL_STORAGE, the only one
     * checked before loading. Other request codes are ignored.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            MainActivity.MY_PERMISSIONS_REQUEST_STORAGE -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    initData()
                }
                return
            }
        }
    }
}
