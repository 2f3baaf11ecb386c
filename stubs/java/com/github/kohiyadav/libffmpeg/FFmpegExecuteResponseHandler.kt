// Stands in for the outside FFmpeg wrapper library's execute callback interface (package
// com.github.kohiyadav.libffmpeg), which no repository serves; see FFmpeg.kt.
package com.github.kohiyadav.libffmpeg

interface FFmpegExecuteResponseHandler {
    fun onStart()

    fun onProgress(message: String)

    fun onSuccess(message: String)

    fun onFailure(message: String)

    fun onFinish()
}
