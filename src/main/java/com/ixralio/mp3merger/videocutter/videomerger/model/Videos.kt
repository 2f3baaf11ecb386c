/*
 * Serializable holder for a video's id, duration, title, data string and bitmap, with selection
 * flags that start false.
 */
package com.ixralio.mp3merger.videocutter.videomerger.model

import android.graphics.Bitmap

import java.io.Serializable

class Videos(
    var id: Long,
    var duration: Long,
    var title: String?,
    var data: String?,
    var image: Bitmap?
) : Serializable {
    var isSelect = false
    var isStauts = false
}
