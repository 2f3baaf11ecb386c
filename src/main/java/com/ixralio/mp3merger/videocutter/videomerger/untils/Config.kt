package com.ixralio.mp3merger.videocutter.videomerger.untils

import android.os.Environment

object Config {
    /**
     * Folder of the saved files on external storage.
     */
    val PATH: String
        get() = Environment.getExternalStorageDirectory().path + "/AudioVideoStudio"

    /**
     * Work folder for the part files and the ffmpeg concat lists.
     */
    val PATH1: String
        get() = Environment.getExternalStorageDirectory().path + "/.AudioVideoStudioTemp"
}
