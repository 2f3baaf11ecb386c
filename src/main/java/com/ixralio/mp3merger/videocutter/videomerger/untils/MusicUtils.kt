/*
 * Removes audio tracks from both the media store and the disk, one id at a time.
 */
package com.ixralio.mp3merger.videocutter.videomerger.untils

import android.content.ContentUris
import android.content.Context
import android.provider.MediaStore
import java.io.File

object MusicUtils {

    /**
     * Deletes the media-store rows of these audio ids and their files.
     */
    @JvmStatic
    fun deleteTracks(context: Context, list: LongArray) {
        for (id in list) {
            val uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id)
            // The path is read before the row is deleted, because the row can no longer be queried
            // afterwards. A missing row or a null cursor leaves path null, so only the row is
            // deleted.
            val cursor = context.contentResolver.query(uri, arrayOf(MediaStore.Audio.Media.DATA), null, null, null)
            var path: String? = null
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    path = cursor.getString(0)
                }
                cursor.close()
            }
            context.contentResolver.delete(uri, null, null)
            if (path != null) {
                File(path).delete()
            }
        }
    }
}
