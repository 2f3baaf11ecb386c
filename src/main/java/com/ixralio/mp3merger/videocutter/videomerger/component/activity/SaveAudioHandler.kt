/*
 * Receives the ffmpeg callbacks for a save that runs as a single command writing to path. onStart
 * shows the progress dialog, and onProgress turns log lines into a percentage of duration.
 * onSuccess marks the activity as cut, registers the file through MyMedia and finishes the
 * activity after a delay. onFailure shows an error dialog whose OK button deletes the output file.
 */
package com.ixralio.mp3merger.videocutter.videomerger.component.activity

import android.app.AlertDialog
import android.app.ProgressDialog
import android.os.Handler
import android.widget.Toast

import com.github.kohiyadav.libffmpeg.FFmpegExecuteResponseHandler
import com.ixralio.mp3merger.videocutter.videomerger.R
import com.ixralio.mp3merger.videocutter.videomerger.component.contentProvider.MyMedia
import com.ixralio.mp3merger.videocutter.videomerger.untils.Toolbox

import java.io.File

class SaveAudioHandler(
    private val saveResult: SaveDialogResult,
    private val path: String,
    private val name:String,
    private val duration: Float,
    private val type: String,
    private val progressDialog: ProgressDialog
) : FFmpegExecuteResponseHandler {


    override fun onFailure(message: String) {
        try {
            AlertDialog.Builder(saveResult.cutter)
                .setTitle(saveResult.cutter.getString(R.string.app_name))
                .setMessage(saveResult.cutter.getString(R.string.error_to_try))
                .setNegativeButton(saveResult.cutter.getString(R.string.ok)
                ) { dialog, _ ->
                    val file = File(path)
                    if (file.exists())
                        file.delete()
                    dialog.dismiss()
                }.show()
            progressDialog.cancel()
        } catch (e: Exception) {
        }
    }

    override fun onSuccess(message: String) {
        saveResult.cutter.isCut = true
        Toast.makeText(
            saveResult.cutter,
            saveResult.cutter.getString(R.string.save_audio), Toast.LENGTH_LONG
        ).show()
        // Duration is passed in milliseconds; for example, 12.5f becomes 12500.
        MyMedia.setRingtones(saveResult.cutter, path, name, (duration * 1000).toLong(), type)
        // The progress dialog stays up for 2000 ms after success. It is then cancelled and the
        // activity finished, which fires the refresh events in its onDestroy.
        Handler().postDelayed( object :Runnable{
            override fun run() {
                progressDialog.cancel()
                saveResult.cutter.finish()

            }

        },2000)

    }

    override fun onProgress(message: String) {
        try {
            // The ffmpeg log line carries the current position as "time=hh:mm:ss"
            val strTime = message.substring(message.indexOf("time=") + 5, message.indexOf("time=") + 5 + 8)
            val time = Toolbox.getTimeCurent(strTime)
            // For example, a time of 45 against a duration of 90.0 gives (0.5 * 100).toInt() = 50.
            // A message too short for the slice throws, and the progress is left unchanged.
            val progress = (time / duration.toDouble() * 100).toInt()
            try {
                progressDialog.progress = progress
            } catch (e: Exception) {
            }
        } catch (e: Exception) {
        }
    }

    override fun onStart() {
        progressDialog.show()
    }

    override fun onFinish() {
        progressDialog.cancel()
    }

}
