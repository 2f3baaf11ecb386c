/*
 * Wraps Android's MediaStore provider in static helpers that read and write the device's media
 * index. Reads query the video or audio collection through the ContentResolver, turn each cursor
 * row into a Videos or Audios model, and close the cursor in finally. Writes build ContentValues
 * and then insert, update or delete rows, sometimes followed by a media-scanner broadcast.
 * getAudio calls getAlbumartURI for each row's cover. Every helper sits in the companion object
 * with @JvmStatic, so callers need no instance, and the only shared value is uriVideo.
 */
package com.ixralio.mp3merger.videocutter.videomerger.component.contentProvider

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.provider.MediaStore
import com.ixralio.mp3merger.videocutter.videomerger.R
import com.ixralio.mp3merger.videocutter.videomerger.model.Audios
import com.ixralio.mp3merger.videocutter.videomerger.model.Videos
import java.io.File

class MyMedia {
    companion object {
        /**
         * The video collection on external storage, ready to pass as the uri argument of getVideo.
         */
        val uriVideo = MediaStore.Video.Media.EXTERNAL_CONTENT_URI

        /**
         * Lists every video row under uri, sorted by title, as Videos built from id, duration,
         * title and file path. A null cursor or an empty result gives an empty list. An exception
         * during the walk is logged, and the rows read so far are still returned.
         */
        @JvmStatic
        fun getVideo(context: Context, uri: Uri): List<Videos> {
            val videosList: MutableList<Videos> = ArrayList()
            var data: String
            var name: String
            var duration: Long
            var size: Long
            var id: Long
            var dateTaken: Long
            val projection = arrayOf(
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.TITLE,
                MediaStore.Video.Media.DURATION,
                MediaStore.Video.Media.SIZE,
                MediaStore.Video.Media.TAGS,
                MediaStore.Video.Media.DATE_ADDED
            )
            // No filter is applied, so every row the provider exposes under uri comes back.
            val selection: String? = null

            val sortOrder = "${MediaStore.Video.Media.TITLE} ASC"
            val cursor = context.contentResolver.query(
                uri,
                projection,
                selection,
                null,
                sortOrder
            )
            try {
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        do {
                            // Column indexes are looked up by name, so the order of the projection
                            // does not matter.
                            val idColumn = cursor.getColumnIndex(MediaStore.Video.Media._ID)
                            val nameColumn = cursor.getColumnIndex(MediaStore.Video.Media.TITLE)
                            val dataColumn = cursor.getColumnIndex(MediaStore.Video.Media.DATA)
                            val durationColumn = cursor.getColumnIndex(MediaStore.Video.Media.DURATION)
                            val sizeColumn = cursor.getColumnIndex(MediaStore.Video.Media.SIZE)
                            val dateTakenColumn = cursor.getColumnIndex(MediaStore.Video.Media.DATE_ADDED)

                            id = cursor.getLong(idColumn)
                            name = cursor.getString(nameColumn)
                            data = cursor.getString(dataColumn)
                            duration = cursor.getLong(durationColumn)
                            size = cursor.getLong(sizeColumn)
                            dateTaken = cursor.getLong(dateTakenColumn)
                            videosList.add(Videos(id, duration, name, data, null))
                        } while (cursor.moveToNext())
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                cursor?.close()
            }
            return videosList
        }

        /**
         * Prefers the title stored in the media's metadata. A file with no title tag, or any
         * failure parsing or opening path, returns displayName unchanged.
         */
        @JvmStatic
        fun getNameAudio(context: Context, path: String, displayName: String): String {
            return try {
                val mUri = Uri.parse(path)
                val mmr = MediaMetadataRetriever()
                mmr.setDataSource(context, mUri)
                val title = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE)
                mmr.release()
                title ?: displayName
            } catch (e: Exception) {
                displayName
            }
        }


        /**
         * Returns the MP3 entries of the external audio collection, sorted by title, each with id,
         * title, path, album id, cover URI, duration, size and artist. A null context returns an
         * empty list at once. Any failure ends the walk quietly and returns the rows collected so
         * far.
         */
        @JvmStatic
        fun getAudio(context: Context?): List<Audios> {
            val audiosList: MutableList<Audios> = ArrayList()
            if (context == null) return audiosList

            var cursor: Cursor? = null
            try {
                val mediaProjection = arrayOf(
                    MediaStore.Audio.Media._ID,
                    MediaStore.Audio.Media.TITLE,
                    MediaStore.Audio.Media.DATA,
                    MediaStore.Audio.Media.ALBUM_ID,
                    MediaStore.Audio.Media.DURATION,
                    MediaStore.Audio.Media.SIZE,
                    MediaStore.Audio.Media.DATE_ADDED,
                    MediaStore.Audio.Media.ARTIST
                )
                cursor = context.contentResolver.query(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    mediaProjection,
                    null,
                    null,
                    "${MediaStore.Audio.Media.TITLE} ASC"
                )
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        val path = cursor.getString(
                            cursor.getColumnIndex(MediaStore.Audio.Media.DATA)
                        )
                        val id = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media._ID))
                        val name = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE))
                        val albumId = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID))
                        val duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION))
                        val size = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.SIZE))
                        // Unlike the other lookups, this one throws if ARTIST is absent, which the
                        // catch below turns into an early return.
                        val arctis = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST))

                        val audios = Audios()
                        audios.uriImage = getAlbumartURI(albumId).toString()
                        audios.duration = duration
                        // A null artist, or any value containing the lowercase word unknown, is
                        // shown as the app name instead.
                        if (arctis == null || arctis.contains("unknown")) {
                            audios.arctis = context.getString(R.string.app_name)
                        } else {
                            audios.arctis = arctis
                        }
                        audios.size = size.toFloat()
                        audios.data = path
                        audios.title = name
                        audios.id = id
                        audios.idAlbum = albumId

                        // Only paths containing .mp3 are kept: /music/a.mp3 is added, while
                        // /music/b.m4a is dropped. The test is case-sensitive, so A.MP3 is dropped
                        // too.
                        if (path.contains(".mp3")) {
                            audiosList.add(audios)
                        }
                    } while (cursor.moveToNext())
                }
            } catch (e: java.lang.Exception) { // để phòng trường hợp bất ngờ
            } finally {
                cursor?.close()
            }
            return audiosList
        }

        /**
         * Registers the video at data in the media store and returns the new row id, or -1 when no
         * id can be read.
         */
        @JvmStatic
        fun addVideo(context: Context, duration: Float, title: String, data: String): Int {
            val values = ContentValues()
            val myMediaPlayer =  MediaPlayer.create(context, Uri.parse(data))
            // The length measured by MediaPlayer is preferred. If creating or reading the player
            // throws, the caller's duration is stored instead.
            try{
                values.put(MediaStore.Video.Media.DURATION, myMediaPlayer.duration)
                myMediaPlayer.release()
            }catch (e : java.lang.Exception){
                values.put(MediaStore.Video.Media.DURATION, duration)
            }
            values.put(MediaStore.Video.Media.TITLE, title)
            // DATE_ADDED holds seconds and DATE_TAKEN holds milliseconds, so only this one divides
            // by 1000.
            values.put(MediaStore.Video.Media.DATE_ADDED, System.currentTimeMillis() / 1000)
            values.put(MediaStore.Video.Media.DATE_TAKEN, System.currentTimeMillis())
            values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
            values.put(MediaStore.Video.Media.DATA, data)
            values.put(MediaStore.Video.Media.ARTIST, context.getString(R.string.app_name))

            try {
                // Any existing row for the same path is removed first, so saving a file again
                // replaces its entry instead of adding a second one. Failures here are ignored.
                context.contentResolver.delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?", arrayOf(data))
            } catch (e: Exception) {
            }

            val uriSave = context.contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)

            context.sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uriSave))

            return try {
                uriSave!!.lastPathSegment!!.toInt()
            } catch (e: java.lang.Exception) {
                -1
            }
        }

        /**
         * Indexes the audio file at path and makes it the system default for the sound kind named
         * by type.
         */
        @JvmStatic
        fun setRingtones(context: Context, path: String, name: String, duration: Long, type: String) {
            val mFile = File(path)
            val values = ContentValues()
            val myMediaPlayer = MediaPlayer.create(context, Uri.parse(path))
            // Uses the same fallback as addVideo: the measured length is kept unless the player
            // throws.
            try{
                values.put(MediaStore.Audio.Media.DURATION, myMediaPlayer.duration)
                myMediaPlayer.release()
            }catch (e : java.lang.Exception){
                values.put(MediaStore.Video.Media.DURATION, duration)
            }
            values.put(MediaStore.MediaColumns.DATA, mFile.absolutePath)
            // Every occurrence of .mp3 is removed, so song.mp3 becomes song.
            values.put(MediaStore.MediaColumns.TITLE, name.replace(".mp3", ""))
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3")
            values.put(MediaStore.MediaColumns.SIZE, mFile.length())

            var intType = 0
            // type must match one of these exact strings. Ringtone, Alarm and Notification set a
            // flag and the matching RingtoneManager type. music only sets the music flag and
            // leaves intType at 0. Any other value sets no flag.
            if (type == "Ringtone") {
                values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, true)
                intType = RingtoneManager.TYPE_RINGTONE
            } else if (type == "Alarm") {
                values.put(MediaStore.Audio.AudioColumns.IS_ALARM, true)
                intType = RingtoneManager.TYPE_ALARM
            } else if (type == "Notification") {
                values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, true)
                intType = RingtoneManager.TYPE_NOTIFICATION
            } else if (type == "music") {
                values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, true)
            }

            // getContentUriForPath picks the internal or external audio collection from where the
            // file lives.
            val uri = context.contentResolver.insert(MediaStore.Audio.Media.getContentUriForPath(mFile.path), values)
            RingtoneManager.setActualDefaultRingtoneUri(context, intType, uri)
        }

        /**
         * Requests a media scan using the audio collection URI chosen for the location of data.
         */
        @JvmStatic
        fun scanFile(context: Context, data: String) {
            val uri = MediaStore.Audio.Media.getContentUriForPath(data)
            context.sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri))
        }

        @JvmStatic
        fun getAlbumartURI(album_id: Int): Uri {
            return ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), album_id.toLong())
        }

        /**
         * Sets TITLE and DATA on the row with the given _id under uri and returns how many rows
         * changed, which is 0 when none match.
         */
        @JvmStatic
        fun updateName(uri: Uri, context: Context, title: String, path: String, id: Long): Int {
            val values = ContentValues()
            values.put(MediaStore.Audio.Media.TITLE, title)
            values.put(MediaStore.Audio.Media.DATA, path)
            return context.contentResolver.update(uri, values, "_id=?", arrayOf(id.toString()))
        }

        /**
         * Deletes the row whose _id equals id and returns the deleted-row count. With a null
         * context or an id of -1, nothing is deleted and id itself is returned.
         */
        @JvmStatic
        fun delete(uri: Uri, context: Context?, id: Int): Int {
            return if (context != null && id != -1) {
                context.contentResolver.delete(uri, MediaStore.Audio.Media._ID + " ='" + id + "'", null)
            } else id
        }

    }
}
