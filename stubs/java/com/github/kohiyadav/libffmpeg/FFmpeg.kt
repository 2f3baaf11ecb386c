// Stands in for the outside FFmpeg wrapper library (com.github.kohiyadav.libffmpeg.FFmpeg), which
// no repository serves. Instead of a bundled Android binary it runs the host's (Debian's) `ffmpeg`
// with the caller's arguments and reports back on the main looper, as the library does.
package com.github.kohiyadav.libffmpeg

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.github.kohiyadav.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException
import java.io.File

class FFmpeg private constructor() {

    // True from execute until the ffmpeg process has exited.
    private var running = false

    /**
     * The handlers run at once on the caller's thread, and this never throws
     * FFmpegNotSupportedException. The library prepares its binary in the background and throws
     * that exception on an unsupported CPU.
     */
    fun loadBinary(handler: FFmpegLoadBinaryResponseHandler) {
        handler.onStart()
        if (canRun()) {
            handler.onSuccess()
        } else {
            handler.onFailure()
        }
        handler.onFinish()
    }

    fun execute(cmd: Array<out String?>, handler: FFmpegExecuteResponseHandler) {
        synchronized(this) {
            if (running) {
                throw FFmpegCommandAlreadyRunningException("an ffmpeg command is still running")
            }
            running = true
        }
        val mainHandler = Handler(Looper.getMainLooper())
        mainHandler.post { handler.onStart() }
        Thread {
            val output = StringBuilder()
            var exitCode: Int
            try {
                val command = ArrayList<String?>()
                command.add(FFMPEG)
                command.addAll(cmd)
                val process = ProcessBuilder(command)
                    .redirectErrorStream(true)
                    .redirectInput(File("/dev/null"))
                    .start()
                process.inputStream.bufferedReader().useLines { lines ->
                    lines.forEach { line ->
                        output.append(line).append('\n')
                        mainHandler.post { handler.onProgress(line) }
                    }
                }
                exitCode = process.waitFor()
            } catch (e: Exception) {
                output.append(e.toString()).append('\n')
                exitCode = -1
            }
            synchronized(this) {
                running = false
            }
            val message = output.toString()
            mainHandler.post {
                if (exitCode == 0) {
                    handler.onSuccess(message)
                } else {
                    handler.onFailure(message)
                }
            }
            mainHandler.post { handler.onFinish() }
        }.start()
    }

    private fun canRun(): Boolean {
        return try {
            val process = ProcessBuilder(FFMPEG, "-version")
                .redirectErrorStream(true)
                .redirectInput(File("/dev/null"))
                .start()
            process.inputStream.readBytes()
            process.waitFor() == 0
        } catch (e: Exception) {
            false
        }
    }

    companion object {
        private const val FFMPEG = "ffmpeg"

        private var instance: FFmpeg? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context?): FFmpeg {
            if (instance == null) {
                instance = FFmpeg()
            }
            return instance!!
        }
    }
}
