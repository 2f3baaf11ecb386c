/*
 * Shows the chosen videos and joins them with ffmpeg once the user names the result. initData
 * copies the list and binds the adapter. showDialogSave sums the durations, writes a concat list
 * into Config.PATH1 and runs the join into Config.PATH, with a progress bar fed by ffmpeg's time=
 * output. The execute callbacks close the bar. On success they report to the owning
 * VideoMergerScreen and over EventBus; on failure they delete any partial output and show an
 * alert.
 */
package com.ixralio.mp3merger.videocutter.videomerger.screen.mergerVideo

import android.app.AlertDialog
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
import com.ixralio.mp3merger.videocutter.videomerger.adapter.ListVideoAdapter
import com.ixralio.mp3merger.videocutter.videomerger.component.contentProvider.MyMedia
import com.ixralio.mp3merger.videocutter.videomerger.dialog.DialogSave
import com.ixralio.mp3merger.videocutter.videomerger.model.Videos
import com.ixralio.mp3merger.videocutter.videomerger.screen.VideoMergerScreen
import com.ixralio.mp3merger.videocutter.videomerger.untils.Config
import com.ixralio.mp3merger.videocutter.videomerger.untils.Toolbox
import com.ixralio.mp3merger.videocutter.videomerger.widget.CRecyclerView
import org.greenrobot.eventbus.EventBus
import java.io.File

/**
 * Second page of the video merger: shows the chosen videos in order and joins them into one MP4.
 */
class VideoConfirmScreen : Fragment(), View.OnClickListener {
    /**
     * Built in initData over arrSelect, and null until then.
     */
    private var listVideoAdapter: ListVideoAdapter? = null
    /**
     * Set only by getInstance. onClick and the success path dereference it with !!, so instances
     * need to come from getInstance.
     */
    private var videoMergerScreen: VideoMergerScreen? = null
    /**
     * Turns true after a merge succeeds; this class never sets it back to false.
     */
    var isUpdate = false
    /**
     * Sum of Videos.duration over arrSelect. It is reset to 0 and rebuilt on every save, so a
     * second save does not add onto the first.
     */
    private var duration: Long = 0
    private var pathOut: String? = null
    private var name: String? = null
    private var arrSelect: ArrayList<Videos>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_video_confirm, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initControl()
    }

    private fun initControl() {
        requireView().findViewById<ImageView>(R.id.imAddVideoConfirm).setOnClickListener(this)
    }

    /**
     * Takes its own list, so later adds or removals in the caller's list do not reach the adapter.
     * It must run after the view exists, since requireView throws before that.
     */
    fun initData(list: ArrayList<Videos>) {
        arrSelect = ArrayList()
        arrSelect!!.addAll(list)
        listVideoAdapter = ListVideoAdapter(requireActivity(), arrSelect!!)
        requireView().findViewById<CRecyclerView>(R.id.lvVideoConfirm).adapter = listVideoAdapter
    }

    override fun onClick(v: View) {
        when (v.id) {
            // Only the add button is handled; the click is passed to the owning screen's
            // scollPager.
            R.id.imAddVideoConfirm -> videoMergerScreen!!.scollPager()
        }
    }

    fun showDialogSave() {
        val dialogSave = DialogSave.newInstance(requireActivity(), "save video", object : DialogSave.OnResult {
            override fun save(name1: String, setAs1: String) {
                name = name1
                // For example, the name "trip" gives Config.PATH + "/trip.mp4".
                pathOut = Config.PATH + "/" + name1 + ".mp4"
                duration = 0
                // ffmpeg concat demuxer list: one "file '<path>'" line per video, quotes escaped
                var concatList = ""
                for (i in arrSelect!!.indices) {
                    duration += arrSelect!![i].duration
                    // Each single quote closes the quoted path, adds an escaped quote and reopens
                    // it, so /v/it's.mp4 becomes file '/v/it'\''s.mp4'.
                    val path = arrSelect!![i].data.toString().replace("'", "'\\''")
                    concatList = "${concatList}file '$path'\n"
                }
                // Written to Config.PATH1/.mergerVideo.txt, the same file the command's -i reads,
                // replacing the list of any earlier save.
                Toolbox.generateNoteOnSD(requireActivity(), ".mergerVideo.txt", concatList)
                val ffmpeg = FFmpeg.getInstance(activity)
                try {
                    ffmpeg.loadBinary(object : FFmpegLoadBinaryResponseHandler {
                        override fun onFailure() {}
                        override fun onSuccess() {}
                        override fun onStart() {}
                        override fun onFinish() {}
                    })
                } catch (e: FFmpegNotSupportedException) {
                    e.printStackTrace()
                }
                // -safe 0 lets the concat demuxer accept absolute paths from the list, -c copy
                // joins the streams without re-encoding, and the title metadata is the chosen
                // name.
                val cmd = arrayOf(
                    "-f",
                    "concat",
                    "-safe",
                    "0",
                    "-i",
                    Config.PATH1 + "/.mergerVideo.txt",
                    "-c",
                    "copy",
                    "-metadata",
                    "title=${name!!}",
                    pathOut!!
                )
                // A horizontal bar with max 100, so progress values are percentages. It cannot be
                // cancelled, so it stays up until onFinish, onFailure or the already-running catch
                // closes it.
                val pd = ProgressDialog(activity, R.style.MyAlertDialogStyle)
                pd.setMessage(getString(R.string.saving))
                pd.setCancelable(false)
                pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
                pd.max = 100
                pd.show()
                try {
                    // total length in seconds, the unit of ffmpeg's "time=" position
                    val finalDuration = duration / 1000.0
                    ffmpeg.execute(cmd, object : FFmpegExecuteResponseHandler {
                        override fun onSuccess(s: String) {
                            Toast.makeText(activity, getString(R.string.save_video), Toast.LENGTH_LONG).show()
                            // The file is added with the summed duration as a float and the chosen
                            // name, and isUpdate is set before the pager moves.
                            MyMedia.addVideo(requireActivity(), duration.toFloat(), name!!, pathOut!!)
                            isUpdate = true
                            videoMergerScreen!!.scollPager()
                            EventBus.getDefault().post("save video")
                        }

                        override fun onProgress(s: String) {
                            try {
                                // the 8 characters after "time=" hold the hh:mm:ss position
                                val timeCurent = Toolbox.getTimeCurent(
                                    s.substring(s.indexOf("time=") + 5, s.indexOf("time=") + 5 + 8)
                                )
                                // For example, a finalDuration of 120.0 and time=00:00:30 give 30
                                // / 120 * 100 = 25. Lines whose cut-out text does not parse throw,
                                // are ignored, and leave the bar as it was.
                                pd.progress = (timeCurent / finalDuration * 100).toInt()
                            } catch (e: Exception) {
                            }
                        }

                        override fun onFailure(s: String) {
                            Log.e("TAG", s)
                            // a failed join may leave a partial file behind
                            val file = File(pathOut!!)
                            if (file.exists()) {
                                file.delete()
                            }
                            pd.cancel()
                            AlertDialog.Builder(activity)
                                .setTitle(getString(R.string.app_name))
                                .setMessage(getString(R.string.error_to_try))
                                .setNegativeButton(getString(R.string.ok)) { dialog, which ->
                                    dialog.dismiss()
                                }
                                .show()
                        }

                        override fun onStart() {}

                        override fun onFinish() {
                            // On success this is the only callback that closes the bar.
                            pd.cancel()
                        }
                    })
                } catch (e: FFmpegCommandAlreadyRunningException) {
                    // The command did not start, so the bar is closed here and not in onFinish.
                    e.printStackTrace()
                    pd.cancel()
                }
            }
        })
        // The dialog is set up in this order before show, and an exception from show is ignored.
        dialogSave.initView()
        dialogSave.initData()
        dialogSave.initControl()
        try {
            dialogSave.show()
        } catch (e: Exception) {
        }
    }

    companion object {
        @JvmStatic
        fun getInstance(videoMergerScreen: VideoMergerScreen): VideoConfirmScreen {
            val videoConfirmScreen = VideoConfirmScreen()
            videoConfirmScreen.videoMergerScreen = videoMergerScreen
            return videoConfirmScreen
        }
    }
}
