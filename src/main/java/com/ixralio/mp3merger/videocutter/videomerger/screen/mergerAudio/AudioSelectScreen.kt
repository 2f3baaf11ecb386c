/*
 * Lets the user pick audio tracks to merge. On API 23+ it checks storage permissions before
 * loading, and on older versions it loads directly. initData builds two adapters and starts
 * LoadAudioAsyncTask, which reads tracks through MyMedia off the main thread, fills
 * listAudioAdapter and keeps a full copy in listAudios for searchItem to filter. Tapping a track
 * in lvAudioSelect marks it and appends it to the horizontal selectAudioAdapter strip; tapping a
 * track in the strip removes it and clears its mark. The confirm button hands control to
 * audioMergerScreen once at least two tracks are chosen.
 */
package com.ixralio.mp3merger.videocutter.videomerger.screen.mergerAudio

import android.Manifest
import android.app.ProgressDialog
import android.content.Context
import android.content.pm.PackageManager
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixralio.mp3merger.videocutter.videomerger.R
import com.ixralio.mp3merger.videocutter.videomerger.adapter.ListAudioAdapter
import com.ixralio.mp3merger.videocutter.videomerger.adapter.SelectAudioAdapter
import com.ixralio.mp3merger.videocutter.videomerger.component.activity.MainActivity
import com.ixralio.mp3merger.videocutter.videomerger.component.contentProvider.MyMedia
import com.ixralio.mp3merger.videocutter.videomerger.model.Audios
import com.ixralio.mp3merger.videocutter.videomerger.screen.AudioMergerScreen
import com.ixralio.mp3merger.videocutter.videomerger.widget.RecyclerItemClickListener
import kotlinx.android.synthetic.main.fragment_audio_select.*
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class AudioSelectScreen : Fragment(),View.OnClickListener{
    /**
     * Shows the selected-tracks strip only while it holds something; both touch listeners in
     * initControl call this after changing the selection.
     */
    fun setVisiablelv(isShow: Boolean) {
        if(isShow){
            lvSelectedAudio.visibility=View.VISIBLE
        }else{
            lvSelectedAudio.visibility=View.GONE
        }
    }

    companion object {
        @JvmStatic
        fun getInstance(audioMergerScreen: AudioMergerScreen): AudioSelectScreen {
            // This is the only place audioMergerScreen is set, and onClick's scollPager call
            // relies on it.
            var audioSelectScreen = AudioSelectScreen()
            audioSelectScreen.audioMergerScreen = audioMergerScreen
            return audioSelectScreen
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_audio_select, container, false) 
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        // On API 23+ initData runs only once permissions are confirmed, either at once in
        // askForPermission or later from onRequestPermissionsResult; initControl runs either way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            askForPermission()
        }else{
            initData()
        }

        initControl()
    }

    private var selectAudioAdapter: SelectAudioAdapter?=null
    private var listAudioAdapter: ListAudioAdapter?=null
    private var audioMergerScreen:AudioMergerScreen? = null
    fun initData() {
        // The selection starts empty each time initData runs, so a second run, such as after a
        // permission grant, drops earlier picks.
        selectAudioAdapter= SelectAudioAdapter(context!!, ArrayList())

        // A span count of 1 with HORIZONTAL orientation lays the selected tracks out as one
        // scrolling row.
        lvSelectedAudio.layoutManager= GridLayoutManager(activity,1,RecyclerView.HORIZONTAL,false)
        lvSelectedAudio.adapter= selectAudioAdapter

        listAudioAdapter= ListAudioAdapter("music merger",activity!!, ArrayList())
        lvAudioSelect.adapter= listAudioAdapter

        // Cancels any earlier load so two tasks do not both refill listAudioAdapter.
        if (loadAudioAsyncTask != null) {
            loadAudioAsyncTask!!.cancel(true)
            loadAudioAsyncTask = null
        }
        // The pool has 60 core threads, 80 at most and a queue of 80; allowCoreThreadTimeOut lets
        // even core threads exit after 10 idle seconds. If submitting throws, the catch falls back
        // to AsyncTask's default executor.
        val queue=LinkedBlockingQueue<Runnable>(80)
        val executor= ThreadPoolExecutor(60,80,10, TimeUnit.SECONDS,queue)
        executor.allowCoreThreadTimeOut(true)
        loadAudioAsyncTask= LoadAudioAsyncTask(activity!!)
        try {
            loadAudioAsyncTask!!.executeOnExecutor(executor)
        } catch (e: Exception) {
            loadAudioAsyncTask!!.execute()
        }
    }

    fun getArrSelect():ArrayList<Audios>{

        // The cast returns the adapter's own list object, not a copy, so callers see the live
        // selection; it throws ClassCastException if that list is not an ArrayList.
        return selectAudioAdapter!!.list as ArrayList<Audios>
    }
    /**
     * Full result of the last load. searchItem filters from this list because each search replaces
     * listAudioAdapter's contents.
     */
    private var listAudios: java.util.ArrayList<Audios>?=null


    /**
     * Declared inner so its callbacks can reach the fragment's views, adapters and getString.
     */
    private inner class LoadAudioAsyncTask(private val context: Context) :
        AsyncTask<Void, Void, List<Audios>>() {
        private var dialog: ProgressDialog? = null


        override fun onPreExecute() {
            super.onPreExecute()
            tvNoAudioSelect.visibility=View.GONE
            // The dialog cannot be dismissed by the user, which blocks input until onPostExecute
            // cancels it.
            dialog = ProgressDialog(context)
            dialog?.setMessage(getString(R.string.loading))
            dialog?.setCancelable(false)
            dialog?.show()
        }

        override fun doInBackground(vararg params: Void): List<Audios> {
            // Runs on a worker thread; all view updates wait for onPostExecute on the main thread.
            return MyMedia.getAudio(context)
        }

        override fun onPostExecute(audios: List<Audios>) {
            super.onPostExecute(audios)
            dialog!!.cancel()
            // An empty result shows the no-audio message in place of the list.
            if(audios.isEmpty()){
                tvNoAudioSelect.visibility=View.VISIBLE
                lvAudioSelect.visibility=View.GONE
            }else{
                tvNoAudioSelect.visibility=View.GONE
                lvAudioSelect.visibility=View.VISIBLE
            }

            listAudioAdapter!!.clear()
            listAudioAdapter!!.addAll(audios)
            // A separate list is kept so filtering in searchItem never loses tracks the adapter no
            // longer holds.
            listAudios=java.util.ArrayList()
            listAudios!!.addAll(audios)
        }



    }

    fun searchItem(keyword: String) {
        // Does nothing before a load finishes or when no tracks were found.
        if (listAudios == null || listAudios!!.size == 0)
            return
        val query = keyword.toLowerCase()
        // An empty keyword restores the full list. Otherwise matching is case-insensitive: "Rock"
        // becomes "rock", and a title "Classic ROCK Mix" lowercases to contain it, so that track
        // is kept.
        if ("" == query) {
            listAudioAdapter!!.clear()
            listAudioAdapter!!.addAll(listAudios!!)
            tvNoAudioSelect.visibility=View.GONE
            lvAudioSelect!!.visibility=View.VISIBLE
        } else {
            val filteredModelList = java.util.ArrayList<Audios>()
            for (i in listAudios!!.indices) {
                if (listAudios!![i].title!!.toString().toLowerCase()
                        .contains(keyword.toLowerCase())
                ) {
                    filteredModelList.add(listAudios!![i])
                }
            }
            // When nothing matches, the no-audio message replaces the list.
            if (filteredModelList.size == 0) {
                tvNoAudioSelect.visibility=View.VISIBLE
                lvAudioSelect!!.visibility=View.GONE
            } else {
                tvNoAudioSelect.visibility=View.GONE
                lvAudioSelect!!.visibility=View.VISIBLE
            }
            listAudioAdapter!!.clear()
            listAudioAdapter!!.addAll(filteredModelList)
        }
    }

    private var loadAudioAsyncTask: LoadAudioAsyncTask?=null
    override fun onClick(view: View) {
        when(view.id){
            R.id.imSuccessAudicSelect->{
                // Merging needs at least two tracks; with zero or one selected, a toast asks for
                // more.
                if(selectAudioAdapter!!.list.size<2){
                    Toast.makeText(activity,getString(R.string.select_audio),Toast.LENGTH_LONG).show()
                }else{
                    audioMergerScreen!!.scollPager()
                }
            }
        }
    }
    /**
     * All three permissions must already be granted for the list to load at once; otherwise all
     * three are requested together.
     */
    fun askForPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val permissionCheck: Int = ContextCompat.checkSelfPermission(activity!!, Manifest.permission.READ_EXTERNAL_STORAGE)
            val write_storage_per = ContextCompat.checkSelfPermission(activity!!, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            val setting_per =
                ContextCompat.checkSelfPermission(activity!!, Manifest.permission.WRITE_SETTINGS)
            if (permissionCheck == PackageManager.PERMISSION_GRANTED&&write_storage_per==PackageManager.PERMISSION_GRANTED&&setting_per==PackageManager.PERMISSION_GRANTED) {
                // All permissions granted, load the audio list
                initData()
            } else{

                requestPermissions(
                    arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.WRITE_SETTINGS),
                    MainActivity.MY_PERMISSIONS_REQUEST_STORAGE
                )
            }
        } else {
            initData()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            MainActivity.MY_PERMISSIONS_REQUEST_STORAGE -> {
                // Only the first result is checked; given the request order, that is
                // READ_EXTERNAL_STORAGE.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                   initData()
                }
                return
            }
        }
    }

    private fun initControl() {
        lvAudioSelect.addOnItemTouchListener(RecyclerItemClickListener(activity,object :RecyclerItemClickListener.OnItemClickListener{
            override fun onItemClick(view: View?, position: Int) {
                val audios =listAudioAdapter!!.list[position]
                // A tap is ignored if the track is already selected, which prevents duplicates, or
                // if the strip already holds more than 15 items. With 15 selected a tap is
                // accepted and the size becomes 16; at 16 further taps are ignored.
                if(selectAudioAdapter!!.list.size>15 || audios.isSelect){

                }else{
                    listAudioAdapter!!.list[position].isSelect=true
                    listAudioAdapter!!.notifyItemChanged(position)
                    selectAudioAdapter!!.add(audios)
                    // Scrolls the strip so the newly added track, now last, is visible.
                    lvSelectedAudio.scrollToPosition(selectAudioAdapter!!.list.size-1)
                    setVisiablelv(true)
                }
            }
        }))


        lvSelectedAudio.addOnItemTouchListener(RecyclerItemClickListener(activity,object :RecyclerItemClickListener.OnItemClickListener{
            override fun onItemClick(view: View?, position: Int) {
                val audios =selectAudioAdapter!!.list[position]
                // The removed track is located by position in the strip, then matched back to the
                // source list by its data field.
                selectAudioAdapter!!.list.removeAt(position)
                selectAudioAdapter!!.notifyItemRemoved(position)
                if(selectAudioAdapter!!.list.isEmpty()){
                    setVisiablelv(false)
                }else{
                    setVisiablelv(true)
                }
                val size=listAudioAdapter!!.list.size
                // Every source entry whose data equals the removed track's data is unmarked and
                // redrawn, so it can be picked again; entries not currently in listAudioAdapter
                // are not scanned.
                for (i in 0 until size){
                    if(audios.data==listAudioAdapter!!.list[i].data){
                        listAudioAdapter!!.list[i].isSelect=false
                        listAudioAdapter!!.notifyItemChanged(i)
                    }
                }
            }
        }))
        // Only the confirm button is routed through this fragment's onClick.
        imSuccessAudicSelect.setOnClickListener(this)
    }




}
