/*
 * Loads a thumbnail for each video: its frame at time zero goes into the video's image, and post
 * asks the list adapter to redraw that row on the view's thread. An exception on one video leaves
 * its image unset and the loop goes on to the next.
 */
package com.ixralio.mp3merger.videocutter.videomerger.screen

import android.media.MediaMetadataRetriever

// Loads the first frame of every listed video as its thumbnail.
class VideoThumbnailLoader(private val task: VideoCutterScreen.LoadVideoAsyncTask) :
    Runnable {

    override fun run() {
        val length: Int = task.screen.listVideo!!.size
        for (i in 0 until length) {
            try {
                val metaRetriever = MediaMetadataRetriever()
                metaRetriever.setDataSource(task.screen.listVideo!![i].data)
                val data = metaRetriever.getFrameAtTime(0)
                metaRetriever.release()
                task.screen.listVideo!![i].image = data
                task.screen.view?.post { task.screen.listVideoAdapter!!.notifyItemChanged(i) }
            } catch (exception: Exception) {
            }
        }
    }
}
