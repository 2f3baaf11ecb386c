/*
 * Shows the audios picked for merging and, once the user names the result in a save dialog, joins
 * them into one mp3 with the FFmpeg concat demuxer. initData copies the selection into the list.
 * showDialogSave writes the concat list file, loads the FFmpeg binary and runs the command, while
 * a progress dialog compares FFmpeg's "time=" output with the summed durations. On success the
 * file goes to MyMedia.setRingtones, isUpdate is set, the parent AudioMergerScreen's pager moves
 * and "save audio" is posted on the default EventBus. A posted "finishFFmpeg" string repeats those
 * success steps using the fields left by the last save.
 */
package com.ixralio.mp3merger.videocutter.videomerger.screen.mergerAudio

import android.app.ProgressDialog
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.github.kohiyadav.libffmpeg.FFmpeg
import com.github.kohiyadav.libffmpeg.FFmpegExecuteResponseHandler
import com.github.kohiyadav.libffmpeg.FFmpegLoadBinaryResponseHandler
import com.github.kohiyadav.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException
import com.github.kohiyadav.libffmpeg.exceptions.FFmpegNotSupportedException
import com.ixralio.mp3merger.videocutter.videomerger.R
import com.ixralio.mp3merger.videocutter.videomerger.adapter.ListAudioAdapter
import com.ixralio.mp3merger.videocutter.videomerger.component.contentProvider.MyMedia
import com.ixralio.mp3merger.videocutter.videomerger.dialog.DialogSave
import com.ixralio.mp3merger.videocutter.videomerger.model.Audios
import com.ixralio.mp3merger.videocutter.videomerger.screen.AudioMergerScreen
import com.ixralio.mp3merger.videocutter.videomerger.untils.Config
import com.ixralio.mp3merger.videocutter.videomerger.untils.Toolbox
import com.ixralio.mp3merger.videocutter.videomerger.widget.CRecyclerView
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class AudioConfirmScreen : Fragment(), View.OnClickListener {
    private var listAudioAdapter: ListAudioAdapter? = null
    /**
     * Set only by getInstance, so a fragment built any other way throws on its first pager call.
     */
    private var audioMergerScreen: AudioMergerScreen? = null
    /**
     * Set to true after each finished save and never reset in this class.
     */
    var isUpdate = false
    /**
     * Sum of the selected audios' duration fields, rebuilt on each save; divided by 1000 for
     * progress and multiplied by 1000 for setRingtones.
     */
    private var duration: Long = 0
    /**
     * pathOut, name and setAs stay null until the first save callback, so finishFFmpeg before then
     * throws.
     */
    private var pathOut: String? = null
    private var name: String? = null
    private var setAs: String? = null
    /**
     * Private copy of the list given to initData; showDialogSave throws if initData has not run.
     */
    private var arrSelect: ArrayList<Audios>? = null
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_audio_confirm, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Paired with unregister in onDestroyView, so each recreated view registers once.
        EventBus.getDefault().register(this)
        initControl()
    }

    private fun initControl() {
        view!!.findViewById<ImageView>(R.id.imAddAudioConfirm).setOnClickListener(this)
    }

    /**
     * Receives every String posted on the default bus; only "finishFFmpeg" acts, so the "save
     * audio" this class posts is ignored here.
     */
    @Subscribe
    fun callBack(callBack: String) {
        when (callBack) {
            "finishFFmpeg" -> finishFFmpeg()
        }
    }


     fun finishFFmpeg() {
         MyMedia.setRingtones(activity!!, pathOut!!, name!!, duration * 1000, setAs!!)
         isUpdate = true
         audioMergerScreen!!.scollPager()
         EventBus.getDefault().post("save audio")
    }

    /**
     * Needs the view and context to exist, so it must run after onViewCreated.
     */
    fun initData(arr: ArrayList<Audios>) {
        arrSelect = ArrayList()
        arrSelect!!.addAll(arr)
        listAudioAdapter = ListAudioAdapter("music cutter", context!!, arrSelect!!)
        val lvAudioConfirm = view!!.findViewById<CRecyclerView>(R.id.lvAudioConfirm)
        lvAudioConfirm.adapter = listAudioAdapter
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.imAddAudioConfirm -> audioMergerScreen!!.scollPager()
            else -> {

            }
        }
    }

    fun showDialogSave() {
        val dialogSave = DialogSave.newInstance(activity!!, "save audio", object : DialogSave.OnResult {
            override fun save(name1: String, setAs1:String) {
                name = name1
                setAs=setAs1
                // A name of "mix" gives Config.PATH + "/mix.mp3".
                pathOut = Config.PATH + "/" + name1 +  ".mp3"
                duration = 0
                val list = ArrayList<String>()
                // ffmpeg concat demuxer list: one "file '<path>'" line per audio
                var concatList = ""
                for (i in arrSelect!!.indices) {
                    duration += arrSelect!![i].duration
                    val path = arrSelect!![i].data
                    if (path != null) {
                        list.add(path)
                    }
                    // Each quote becomes '\'' (close quote, escaped quote, reopen), so /a/it's.mp3
                    // is written as file '/a/it'\''s.mp3'.
                    concatList = ("${concatList}file '${arrSelect!![i].data!!.replace("'", "'\\''")}'" + "\n")
                }
                // The command reads the list from Config.PATH1 + "/.merger.txt", so this file name
                // must match it.
                Toolbox.generateNoteOnSD(
                    activity!!, ".merger.txt",
                    concatList
                )
                val ffmpeg = FFmpeg.getInstance(activity)
                try {
                    // The load handlers do nothing, and execute below runs without waiting for
                    // them; an unsupported device only logs the exception.
                    ffmpeg.loadBinary(object : FFmpegLoadBinaryResponseHandler {
                        override fun onFailure() {}
                        override fun onSuccess() {}
                        override fun onStart() {}
                        override fun onFinish() {}
                    })
                } catch (e: FFmpegNotSupportedException) {
                    e.printStackTrace()
                }
                // "-safe 0" lets the list hold absolute paths, and "-c copy" joins streams without
                // re-encoding, so the inputs must share compatible codecs; the title tag takes the
                // chosen name.
                val cmd = arrayOf(
                    "-f",
                    "concat",
                    "-safe",
                    "0",
                    "-i",
                    Config.PATH1 + "/.merger.txt",
                    "-c",
                    "copy",
                    "-metadata",
                    "title=${name!!}",
                    pathOut!!
                )
                // Not cancelable by the user; closed by onFinish or when another command is
                // already running.
                val pd = ProgressDialog(activity, R.style.MyAlertDialogStyle)
                pd.setMessage(getString(R.string.saving))
                pd.setCancelable(false)
                pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
                pd.max = 100
                pd.show()
                try {
                    val finalDuration =  duration.toFloat() / 1000
                    ffmpeg.execute(cmd, object : FFmpegExecuteResponseHandler {
                        override fun onSuccess(s: String) {
                            Log.e("TAG", s)
                            Toast.makeText(pd.context, pd.context.getString(R.string.save_audio), Toast.LENGTH_LONG).show()

                            // Same steps as finishFFmpeg, but uses the dialog's context; only the
                            // pager move checks isAdded.
                            MyMedia.setRingtones(pd.context, pathOut!!, name!!, duration * 1000, setAs!!)
                            isUpdate = true
                            if (isAdded) audioMergerScreen!!.scollPager()
                            EventBus.getDefault().post("save audio")

                        }

                        override fun onProgress(s: String) {
                            Log.e("TAG", s)
                            var timeCurent = 0.0
                            try {
                                // the 8 characters after "time=" hold the hh:mm:ss position
                                timeCurent =
                                    Toolbox.getTimeCurent(
                                        s.substring(
                                            s.indexOf("time=") + 5,
                                            s.indexOf("time=") + 5 + 8
                                        )
                                    )
                                // For example, 30 seconds done out of a finalDuration of 120 gives
                                // 25. A zero total makes the quotient infinite or NaN, which toInt
                                // turns into Int.MAX_VALUE or 0.
                                val progress = (timeCurent / finalDuration * 100).toInt()
                                try {
                                    pd.progress = progress
                                } catch (e: Exception) {
                                }
                            } catch (e: Exception) {
                            }
                        }

                        // A failure is only logged; onFinish still closes the dialog.
                        override fun onFailure(s: String) {
                            Log.e("TAG", s)
                        }

                        override fun onStart() {
                            Log.e("TAG", "onStart")
                        }

                        // Runs after success or failure.
                        override fun onFinish() {
                            pd.cancel()
                        }
                    })
                } catch (e: FFmpegCommandAlreadyRunningException) {
                    // The busy case gets no message; the dialog is closed and nothing is saved.
                    e.printStackTrace()
                    pd.cancel()
                }
            }
        })
        // The dialog is set up in this order before show, and any exception from show is
        // swallowed.
        dialogSave.initView()
        dialogSave.initData()
        dialogSave.initControl()
        try {
            dialogSave.show()
        } catch (e: Exception) {
        }
    }

    override fun onDestroyView() {
        EventBus.getDefault().unregister(this)
        super.onDestroyView()
    }

    companion object {
        @JvmStatic
        fun getInstance(audioMergerScreen: AudioMergerScreen): AudioConfirmScreen {
            val audioConfirmScreen = AudioConfirmScreen()
            audioConfirmScreen.audioMergerScreen = audioMergerScreen
            return audioConfirmScreen
        }
    }
}
