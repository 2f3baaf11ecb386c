/*
 * Handles callbacks from one FFmpeg run: on success it starts a second FFmpeg run with cmdCut,
 * passing itself to MergeSuccessHandler. On failure it shows an error alert and cancels the
 * progress dialog, while progress, start and finish are ignored.
 */
package com.ixralio.mp3merger.videocutter.videomerger.component.activity

import android.app.AlertDialog
import android.app.ProgressDialog
import com.github.kohiyadav.libffmpeg.FFmpegExecuteResponseHandler
import com.github.kohiyadav.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException
import com.ixralio.mp3merger.videocutter.videomerger.R

/**
 * FFmpeg callback
 */
class MergeExecuteHandler internal constructor(
        internal val outer: SaveDialogResult,
        internal val cmdCut: Array<String>, internal val cmdMerge: Array<String>, internal val outPath: String, internal val name: String, internal val duration: Float, internal val setAs: String, internal val progressDialog: ProgressDialog) : FFmpegExecuteResponseHandler {

    override fun onSuccess(message: String) {
        try {
            // The cut command starts only after this run succeeds; if fFmpeg is null, the !!
            // throws a NullPointerException, which the catch below does not handle.
            outer.cutter.fFmpeg!!.execute(cmdCut, MergeSuccessHandler(this))
        } catch (e: FFmpegCommandAlreadyRunningException) {
            // If FFmpeg is already busy, the cut command is not started and only the stack trace
            // is printed.
            e.printStackTrace()
        }
    }

    override fun onProgress(message: String) {

    }

    override fun onFailure(message: String) {
        try {
            // Any exception from building or showing the alert, or from cancelling the progress
            // dialog, is caught and ignored.
            AlertDialog.Builder(outer.cutter)
                    .setTitle(outer.cutter.getString(R.string.app_name))
                    .setMessage(outer.cutter.getString(R.string.error_to_try))
                    .setNegativeButton(outer.cutter.getString(R.string.ok), DismissDialogListener)
                    .show()
            progressDialog.cancel()
        } catch (e: Exception) {
        }

    }

    override fun onStart() {

    }

    override fun onFinish() {

    }

}
