/*
 * Carries out a save chosen in DialogSave for the audio open in MainAudioCutter by running ffmpeg
 * through the cutter's fFmpeg. The waveform screen's type picks the edit. "cut" keeps the span
 * between the start and end markers. "delete" keeps what lies outside that span by cutting two
 * parts and joining them with ffmpeg's concat demuxer. Any other type does nothing. Both edits
 * write Config.PATH/<name>.mp3 and pass this object, the name, the kept length, setAs and a
 * progress dialog to a handler class.
 */
package com.ixralio.mp3merger.videocutter.videomerger.component.activity

import android.app.ProgressDialog
import com.github.kohiyadav.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException
import com.ixralio.mp3merger.videocutter.videomerger.R
import com.ixralio.mp3merger.videocutter.videomerger.dialog.DialogSave
import com.ixralio.mp3merger.videocutter.videomerger.untils.Config
import com.ixralio.mp3merger.videocutter.videomerger.untils.Toolbox
import java.io.File

class SaveDialogResult internal constructor(internal val cutter: MainAudioCutter) : DialogSave.OnResult {

    override fun save(name: String, setAs: String) {
        val outPath = Config.PATH + "/" + name + ".mp3"

        val type = cutter.customWaveformScreen!!.type
        if (type != "delete") {
            if (type == "cut") {

                // Markers are seconds held as strings: start "10" and end "25" run as -ss 10 -t
                // 15.0.
                val cutDuration = cutter.customWaveformScreen!!.endMarker.toFloat() - cutter.customWaveformScreen!!.startMarker.toFloat()
                val progressDialog = ProgressDialog(cutter, R.style.MyAlertDialogStyle)
                progressDialog.setMessage(cutter.getString(R.string.saving))
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
                progressDialog.max = 100
                progressDialog.setCancelable(false)
                val cmd = arrayOf("-i", cutter.audio!!.data, "-ss", cutter.customWaveformScreen!!.startMarker, "-c", "copy", "-t", cutDuration.toString(), outPath)
                try {
                    // If ffmpeg is already running a command, the exception is only printed and
                    // nothing is saved.
                    cutter.fFmpeg!!.execute(cmd, SaveAudioHandler(this, outPath, name, cutDuration, setAs, progressDialog))
                } catch (e: FFmpegCommandAlreadyRunningException) {
                    e.printStackTrace()
                }

            }
        } else {
            // The part files in Config.PATH1 are removed first, so each delete-save writes them
            // afresh.
            val file1 = File(Config.PATH1 + "/part1.mp3")
            val file2 = File(Config.PATH1 + "/part2.mp3")
            if (file1.exists()) {
                file1.delete()
            }
            if (file2.exists()) {
                file2.delete()
            }
            // This is the length kept after the marked span is removed: a 60000 ms audio with
            // markers 10 and 25 keeps 60 - 15 = 45 seconds.
            val savedDuration = cutter.audio!!.duration / 1000f - (cutter.customWaveformScreen!!.endMarker.toFloat() - cutter.customWaveformScreen!!.startMarker.toFloat())
            val cmd1 = arrayOf("-i", cutter.audio!!.data, "-ss", "0", "-codec", "copy", "-t", "${cutter.customWaveformScreen!!.startMarker}", file1.path)

            // Part two runs from the end marker to the end, 60 - 25 = 35 seconds in the same
            // example.
            val tailDuration = cutter.audio!!.duration / 1000 - cutter.customWaveformScreen!!.endMarker.toFloat()
            val cmd2 = arrayOf("-i", cutter.audio!!.data!!, "-ss", cutter.customWaveformScreen!!.endMarker, "-codec", "copy", "-t", tailDuration.toString(), file2.path)

            // The concat list names the two parts in order, and the combine command reads it back
            // from Config.PATH1/.merger1.txt.
            var concatList = "file '" + file1.path + "'\n"
            concatList += "file '" + file2.path + "'\n"
            Toolbox.generateNoteOnSD(cutter, ".merger1.txt", concatList)

            // -safe 0 lets the list hold absolute paths, and -metadata sets the title tag to the
            // chosen name.
            val cmdCombine = arrayOf("-f", "concat", "-safe", "0", "-i",
                    Config.PATH1 + "/" + ".merger1.txt", "-c", "copy", "-metadata", "title=$name", outPath)
            val progressDialog2 = ProgressDialog(cutter, R.style.MyAlertDialogStyle)
            progressDialog2.setMessage(cutter.getString(R.string.saving))
            progressDialog2.setCancelable(false)
            progressDialog2.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
            progressDialog2.max = 100
            progressDialog2.show()

            try {
                // Only the first cut runs here; cmd2 and cmdCombine are handed to
                // MergeExecuteHandler.
                cutter.fFmpeg!!.execute(cmd1, MergeExecuteHandler(this, cmd2, cmdCombine, outPath, name, savedDuration, setAs, progressDialog2))
            } catch (e: FFmpegCommandAlreadyRunningException) {
                e.printStackTrace()
            }

        }
    }
}
