// Stands in for the outside FFmpeg wrapper library's load-binary callback interface (package
// com.github.kohiyadav.libffmpeg), which no repository serves; see FFmpeg.kt.
package com.github.kohiyadav.libffmpeg

interface FFmpegLoadBinaryResponseHandler {
    fun onStart()

    fun onSuccess()

    fun onFailure()

    fun onFinish()
}
