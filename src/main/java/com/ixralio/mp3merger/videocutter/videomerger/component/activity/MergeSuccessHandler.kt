/*
 * Handles the first of two chained ffmpeg commands and, when it succeeds, starts parent.cmdMerge
 * as the second. All state comes from the MergeExecuteHandler parent: the activity through
 * parent.outer.cutter, plus the output path, name, save duration, setAs type and the shared
 * progress dialog. The progress bar moves only during the merge command, because this handler's
 * own onProgress is empty. A successful merge marks the activity as cut, registers parent.outPath
 * through MyMedia and finishes the activity.
 */
package com.ixralio.mp3merger.videocutter.videomerger.component.activity

import android.app.AlertDialog
import android.os.Handler
import android.os.Looper
import android.widget.Toast

import com.github.kohiyadav.libffmpeg.FFmpegExecuteResponseHandler
import com.github.kohiyadav.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException
import com.ixralio.mp3merger.videocutter.videomerger.R
import com.ixralio.mp3merger.videocutter.videomerger.component.contentProvider.MyMedia
import com.ixralio.mp3merger.videocutter.videomerger.untils.Toolbox

import java.io.File

class MergeSuccessHandler(private val parent: MergeExecuteHandler) : FFmpegExecuteResponseHandler {

    /**
     * A failure in the first command shows the error and cancels the progress dialog. Unlike the
     * merge failure, it deletes no file.
     */
    override fun onFailure(message: String) {
        try {
            AlertDialog.Builder(parent.outer.cutter)
                .setTitle(parent.outer.cutter.getString(R.string.app_name))
                .setMessage(parent.outer.cutter.getString(R.string.error_to_try))
                .setNegativeButton(parent.outer.cutter.getString(R.string.ok)
                ) { dialog, _ ->
                    dialog.dismiss()
                }.show()
            parent.progressDialog.cancel()
        } catch (e: Exception) {
        }
    }

    override fun onSuccess(message: String) {
        try {
            // Join the cut parts into the final file
            parent.outer.cutter.fFmpeg!!.execute(parent.cmdMerge, object: FFmpegExecuteResponseHandler {
                override fun onFailure(message: String) {
                    try {
                        AlertDialog.Builder(parent.outer.cutter)
                            .setTitle(parent.outer.cutter.getString(R.string.app_name))
                            .setMessage(parent.outer.cutter.getString(R.string.error_to_try))
                            .setNegativeButton(parent.outer.cutter.getString(R.string.ok)
                            ) { dialog, _ ->
                                val file = File(parent.outPath)
                                if (file.exists())
                                    file.delete()
                                dialog.dismiss()
                            }.show()
                        parent.progressDialog.cancel()
                    } catch (e: Exception) {
                    }
                }

                override fun onSuccess(message: String) {
                    parent.outer.cutter.isCut = true
                    Toast.makeText(
                        parent.outer.cutter,
                        parent.outer.cutter.getString(R.string.save_audio), Toast.LENGTH_LONG
                    ).show()
                    // duration is passed in milliseconds together with parent.setAs as the
                    // type; for example, 8.5f becomes 8500.
                    MyMedia.setRingtones(parent.outer.cutter, parent.outPath, parent.name, (parent.duration * 1000).toLong(), parent.setAs)
                    try {
                        parent.progressDialog.cancel()
                    } catch (e: Exception) {
                    }
                    // The finish runs on the UI thread 1000 ms later, once the progress dialog has
                    // been cancelled, without holding that thread meanwhile.
                    Handler(Looper.getMainLooper()).postDelayed({ parent.outer.cutter.finish() }, 1000)
                }

                override fun onProgress(message: String) {
                    try {
                        val strTime = message.substring(message.indexOf("time=") + 5, message.indexOf("time=") + 5 + 8)
                        val time = Toolbox.getTimeCurent(strTime)
                        // Progress is measured against duration; for example, a time of 30
                        // with duration 120.0 gives 25.
                        val progress = (time / parent.duration.toDouble() * 100).toInt()
                        try {
                            parent.progressDialog.progress = progress
                        } catch (e: Exception) {
                        }
                    } catch (e: Exception) {
                    }
                }

                override fun onStart() {

                }

                override fun onFinish() {
                    parent.progressDialog.cancel()
                }

            })
        } catch (e: FFmpegCommandAlreadyRunningException) {
            e.printStackTrace()
        }

    }

    override fun onProgress(message: String) {
    }

    override fun onStart() {

    }

    override fun onFinish() {
    }

}
