/*
 * Lets the user trim the video passed in the launching Intent and save the selected range as a new
 * MP4 using an FFmpeg wrapper. Intent extras configure the timeline view, the save button leads
 * through an interstitial ad to a naming dialog, and that dialog's callback builds and runs the
 * FFmpeg command. The progress dialog, output path and file name are shared between the save
 * callback and the FFmpeg handlers. A successful cut sets a flag that onDestroy turns into
 * EventBus notifications.
 */
package com.ixralio.mp3merger.videocutter.videomerger.component.activity

import android.app.AlertDialog
import android.app.ProgressDialog
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.github.kohiyadav.libffmpeg.FFmpeg
import com.github.kohiyadav.libffmpeg.FFmpegExecuteResponseHandler
import com.github.kohiyadav.libffmpeg.FFmpegLoadBinaryResponseHandler
import com.github.kohiyadav.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException
import com.github.kohiyadav.libffmpeg.exceptions.FFmpegNotSupportedException
import com.ixralio.mp3merger.videocutter.videomerger.R
import com.ixralio.mp3merger.videocutter.videomerger.ad.InterstitialUtils
import com.ixralio.mp3merger.videocutter.videomerger.component.contentProvider.MyMedia
import com.ixralio.mp3merger.videocutter.videomerger.dialog.DialogSave
import com.ixralio.mp3merger.videocutter.videomerger.untils.Config
import com.ixralio.mp3merger.videocutter.videomerger.untils.Toolbox
import kotlinx.android.synthetic.main.activity_video_cutter.*
import org.greenrobot.eventbus.EventBus
import java.io.File

class MainVideoCutter : AppCompatActivity(), View.OnClickListener {
    internal var path: String? = null
    private var duration: Int = 0
    private var title: String = ""
    internal var fileName: String = ""
    internal var fFmpeg: FFmpeg? = null
    /**
     * Created in initData but replaced in showDialogSave, so the FFmpeg handlers always work on
     * the horizontal progress dialog built for the current save.
     */
    internal var mProgressDialog: ProgressDialog? = null
    /**
     * Stays false until FFmpeg reports success. onDestroy reads it to decide whether to notify
     * other screens.
     */
    internal var isCut: Boolean = false
    internal var pathOut: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_cutter)
        initData()
        initControl()
    }

    private fun initControl() {
        imBackToolbar2.setOnClickListener(this)
        imSaveToolbar2.setOnClickListener(this)
    }

    private fun initData() {
        fFmpeg = FFmpeg.getInstance(this)
        try {
            // The load handlers do nothing, and an unsupported device only prints a stack trace,
            // so a failed load is not reported to the user here.
            fFmpeg!!.loadBinary(object : FFmpegLoadBinaryResponseHandler {
                override fun onFailure() {

                }

                override fun onSuccess() {

                }

                override fun onStart() {

                }

                override fun onFinish() {

                }
            })
        } catch (e: FFmpegNotSupportedException) {
            e.printStackTrace()
        }

        path = intent.getStringExtra("put path video")
        // The timeline's maximum is taken from this extra, or from the fixed default when the
        // extra is absent.
        duration = intent.getIntExtra("put duration video", 15796)
        title = intent.getStringExtra("put title video")
        tvTitleToolbar2.text = title

        mProgressDialog = ProgressDialog(this@MainVideoCutter)
        mProgressDialog!!.setCancelable(false)
        mProgressDialog!!.setMessage(getString(R.string.saving))

        mVideoTrimmerTimeLine.setMaxDuration(duration)
        mVideoTrimmerTimeLine.setVideoURI(Uri.parse(path!!))
        mVideoTrimmerTimeLine.setVideoInformationVisibility(true)
    }

    override fun onDestroy() {
        if (isCut) {
            // Subscribers match on these exact strings, so changing them silently stops other
            // screens from refreshing.
            EventBus.getDefault().post("save video")
            EventBus.getDefault().post("update list video cutter")
        }
        super.onDestroy()
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.imBackToolbar2 -> {
                onBackPressed()
            }

            R.id.imSaveToolbar2 -> {
                // Saving is refused when the timeline reports zero or the full duration, because
                // that output would be empty or the same length as the source.
                if (mVideoTrimmerTimeLine.getmTimeVideo() == 0 || mVideoTrimmerTimeLine.getmTimeVideo() == duration) {
                    val builder = AlertDialog.Builder(this@MainVideoCutter)
                    builder.setTitle(getString(R.string.app_name))
                            .setMessage(getString(R.string.can_not_save_video))
                            .setPositiveButton(getString(R.string.ok)) { dialogInterface, i ->
                                dialogInterface.dismiss()
                            }
                    builder.show()
                } else {
                    // The save dialog only opens from the ad's close callback, so saving depends
                    // on that callback being invoked.
                    InterstitialUtils.getInstance().showAds(object : InterstitialUtils.AdListener {
                        override fun closeAd() {
                            showDialogSave()
                        }
                    })
                }
            }
        }
    }

    fun showDialogSave() {
        val save = DialogSave.newInstance(this@MainVideoCutter, "save video", object : DialogSave.OnResult {
            override fun save(name: String, setAs: String) {
                fileName = name
                pathOut = Config.PATH + "/" + name + ".mp4"

                // All nine slots are filled before execute. In order they give the input, the seek
                // to the start, stream copy without re-encoding, the cut length, and the output
                // path. Because -ss comes after -i, FFmpeg applies the seek to the output.
                val cmd = arrayOfNulls<String>(9)

                cmd[0] = "-i"
                cmd[1] = path!!
                cmd[2] = "-ss"
                cmd[3] = Toolbox.converTime((mVideoTrimmerTimeLine.getmStartPosition() / 1000).toString())
                cmd[4] = "-c"
                cmd[5] = "copy"
                cmd[6] = "-t"
                // timeCut is in milliseconds, so 12500 becomes "12.5" seconds.
                cmd[7] = (mVideoTrimmerTimeLine.timeCut / 1000.0).toString()
                cmd[8] = pathOut

                // The maximum is set to 100 so that the percentage computed in onProgress can be
                // passed directly to setProgress.
                mProgressDialog = ProgressDialog(this@MainVideoCutter, R.style.MyAlertDialogStyle)
                mProgressDialog!!.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
                mProgressDialog!!.setMessage("Saving....")
                mProgressDialog!!.setMax(100)
                mProgressDialog!!.setCancelable(false)

                mProgressDialog!!.show()

                try {
                    fFmpeg!!.execute(cmd, object : FFmpegExecuteResponseHandler {
                        override fun onSuccess(message: String) {
                            // isCut is set before finish so that the onDestroy triggered by finish
                            // posts the update events.
                            isCut = true
                            Toast.makeText(this@MainVideoCutter, getString(R.string.save_video), Toast.LENGTH_LONG).show()
                            MyMedia.addVideo(this@MainVideoCutter, mVideoTrimmerTimeLine.timeCut.toFloat(), fileName, pathOut)
                            mProgressDialog!!.cancel()
                            this@MainVideoCutter.finish()
                        }

                        override fun onProgress(message: String) {

                            val timea: Double
                            val timeb: Long
                            try {
                                // ffmpeg reports the current position as "time=hh:mm:ss"
                                val strTime = message.substring(message.indexOf("time=") + 5, message.indexOf("time=") + 5 + 8)
                                timea = Toolbox.getTimeCurent(strTime)
                                timeb = mVideoTrimmerTimeLine.timeCut
                            } catch (e: Exception) {
                                return
                            }

                            // This is a Double division. For example, if timea is 6.0 and timeb is
                            // 12, the progress is 50. If timeb is 0, the ratio is infinite or NaN,
                            // and toInt turns that into Int.MAX_VALUE or 0.
                            val progress = (timea / timeb * 100).toInt()
                            try {
                                mProgressDialog!!.setProgress(progress)
                            } catch (e: Exception) {
                            }

                        }

                        override fun onFailure(message: String) {
                            try {
                                AlertDialog.Builder(this@MainVideoCutter)
                                        .setTitle(getString(R.string.app_name))
                                        .setMessage(getString(R.string.error_to_try))
                                        .setNegativeButton(getString(R.string.ok)) { dialog, which ->
                                            val file = File(pathOut)
                                            // A failed run may leave a partial file at pathOut, so
                                            // it is removed when the user dismisses the error.
                                            if (file.exists()) {
                                                file.delete()
                                            }
                                            dialog.dismiss()
                                        }
                                        .show()
                                // This call and the builder are wrapped in a try, so an exception
                                // from showing the alert is swallowed.
                                mProgressDialog!!.cancel()
                            } catch (e: Exception) {
                            }
                        }

                        override fun onStart() {

                        }

                        override fun onFinish() {
                            // Runs after both success and failure, so the dialog is closed even if
                            // the other handlers did not reach their cancel call.
                            mProgressDialog!!.cancel()
                        }
                    })
                } catch (e: FFmpegCommandAlreadyRunningException) {
                    // A command that is already running causes this save to be skipped, with only
                    // a stack trace printed. The progress dialog shown above is left open.
                    e.printStackTrace()
                }
            }
        })

        // The three init calls run in this order before show. Any exception from show is ignored,
        // so in that case no dialog appears and nothing is saved.
        save.initView()
        save.initData()
        save.initControl()
        try {
            save.show()
        } catch (e: Exception) {
        }

    }
}
