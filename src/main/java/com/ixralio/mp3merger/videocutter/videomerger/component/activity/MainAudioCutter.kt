/*
 * Hosts a waveform fragment for one audio item taken from the launching intent and decides when
 * the selected range may be saved. onCreate must read the Audios extra first, because initView and
 * initData both dereference it. initView then adds the fragment whose start, end and max positions
 * onClick checks. A valid save shows an interstitial ad, and the ad's close callback opens the
 * save dialog, whose result handlers later set isCut. onDestroy reads isCut to broadcast refresh
 * events and deletes the part files left in Config.PATH1.
 */
package com.ixralio.mp3merger.videocutter.videomerger.component.activity

import android.app.AlertDialog
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.github.kohiyadav.libffmpeg.FFmpeg
import com.github.kohiyadav.libffmpeg.FFmpegLoadBinaryResponseHandler
import com.github.kohiyadav.libffmpeg.exceptions.FFmpegNotSupportedException
import com.ixralio.mp3merger.videocutter.videomerger.R
import com.ixralio.mp3merger.videocutter.videomerger.ad.InterstitialUtils
import com.ixralio.mp3merger.videocutter.videomerger.dialog.DialogSave
import com.ixralio.mp3merger.videocutter.videomerger.model.Audios
import com.ixralio.mp3merger.videocutter.videomerger.screen.CustomWaveformScreen
import com.ixralio.mp3merger.videocutter.videomerger.untils.Config

import java.io.File

import org.greenrobot.eventbus.EventBus

class MainAudioCutter : AppCompatActivity(), View.OnClickListener {

    override fun onClick(view: View) {
        when (view.id) {
            R.id.imBackToolbar2 -> finish()
            R.id.imSaveToolbar2 -> {
                // Equal start and end positions mean an empty selection, which is refused with a
                // dialog before any ad or save step runs.
                if (customWaveformScreen!!.getmStartPos() == customWaveformScreen!!.getmEndPos()) {
                    AlertDialog.Builder(this).setTitle(getString(R.string.app_name))
                        .setMessage(getString(R.string.can_not_save))
                        .setPositiveButton(getString(R.string.ok)) { dialog, which ->
                            dialog!!.dismiss()
                        }.show()
                } else {
                    if (customWaveformScreen!!.type == "delete") {
                        // Deleting must leave audio on both sides of the selection
                        if (customWaveformScreen!!.getmStartPos() == 0 || customWaveformScreen!!.getmEndPos() == customWaveformScreen!!.maxPos) {
                            AlertDialog.Builder(this).setTitle(getString(R.string.app_name))
                                .setMessage(getString(R.string.can_not_save_delete))
                                .setPositiveButton(getString(R.string.ok)
                                ) { dialog, which -> dialog!!.dismiss() }.show()
                            return
                        }
                    }
                    // The save dialog opens only from closeAd, so it appears once
                    // InterstitialUtils reports the ad closed.
                    val adListener = object : InterstitialUtils.AdListener {
                        override  fun closeAd() {
                            showDialogSave()
                        }

                    }
                    InterstitialUtils.getInstance().showAds(adListener)
                }
            }
        }
    }

    /**
     * Set once in initView and read by onClick and onDestroy for the selection positions, the type
     * and the preview restart.
     */
    var customWaveformScreen: CustomWaveformScreen? = null

    var audio: Audios? = null
    var fFmpeg: FFmpeg? = null
    /**
     * Set to true by SaveAudioHandler and MergeSuccessHandler after a successful save.
     */
    var isCut = false
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_audio_cutter)
        val bundle = intent.extras
        audio = bundle!!.getSerializable("put edit audio") as Audios
        initView()
        initData()
        iniControl()

    }

    private fun initData() {
        findViewById<TextView>(R.id.tvTitleToolbar2)!!.isSelected = true
        findViewById<TextView>(R.id.tvTitleToolbar2)!!.text = audio!!.title.toString()
        // Loads the ffmpeg binary so the save handlers can run commands through fFmpeg. All load
        // callbacks are empty, and an unsupported-device exception is only printed.
        fFmpeg = FFmpeg.getInstance(this)
        try {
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

    }

    private fun initView() {
        // The fragment is built from the item's duration and data. The null branch applies only
        // when data is absent.
        customWaveformScreen = if (audio!!.data != null) CustomWaveformScreen.getInstance(
            audio!!.duration.toFloat(), audio!!.data!!
        ) else null
        supportFragmentManager.beginTransaction().add(R.id.container, customWaveformScreen!!).commit()
    }

    private fun iniControl() {
        findViewById<ImageView>(R.id.imSaveToolbar2)!!.setOnClickListener(this)
        findViewById<ImageView>(R.id.imBackToolbar2)!!.setOnClickListener(this)
    }


    fun showDialogSave() {
        // DialogSave is wired to a SaveDialogResult that wraps this activity. Its initView,
        // initData and initControl run in that order before show, and a failure from show is
        // swallowed.
        val dialog = DialogSave.newInstance(this, "save audio", SaveDialogResult(this))
        dialog.initView()
        dialog.initData()
        dialog.initControl()
        try {
            dialog.show()
        } catch (e: Exception) {

        }
    }

    override fun onDestroy() {
        // Both EventBus string events are posted only after a successful save during this
        // activity's life.
        if (isCut) {
            EventBus.getDefault().post("save audio")
            EventBus.getDefault().post("update list mussic cutter")
        }
        customWaveformScreen!!.restartPlayPreview()
        // Remove the temporary parts left by cutting
        val file1 = File(Config.PATH1 + "/part1.mp3")
        val file2 = File(Config.PATH1 + "/part2.mp3")
        if (file1.exists()) {
            file1.delete()
        }
        if (file2.exists()) {
            file2.delete()
        }
        super.onDestroy()
    }
}
