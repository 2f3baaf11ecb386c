/*
 * Serializable holder for one audio item's metadata and selection flags; numbers start at zero and
 * strings at null.
 */
package com.ixralio.mp3merger.videocutter.videomerger.model

import java.io.Serializable

class Audios : Serializable {
    var idAlbum = 0
    var id = 0
    var data: String? = null
    var title: String? = null
    var album: String? = null
    var arctis: String? = null
    var uriImage: String? = null
    var duration: Long = 0
    var isSelect = false
    var isStauts = false
    var size = 0f
}
