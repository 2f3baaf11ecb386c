// Stands in for the device's media store (Android's MediaProvider, authority "media"), which
// Robolectric does not have: audio and video rows of content://media/<external|internal>/audio/media[/#]
// and .../video/media[/#] kept in SQLite, with the MediaStore columns the app reads and writes.
// All volume names reach one store: this device's media all lie on its one external storage, and
// under Robolectric MediaStore.Audio.Media.getContentUriForPath names "internal" for those paths
// (it knows external storage only as /storage/...), where a device names its external volume.
package device

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.UriMatcher
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File
import java.io.FileNotFoundException

class MediaStoreProvider : ContentProvider() {

    private var helper: SQLiteOpenHelper? = null

    override fun onCreate(): Boolean {
        helper = DatabaseHelper(context!!)
        return true
    }

    /**
     * This query checks no permission and returns the rows even when storage access is denied,
     * unlike a device's MediaProvider, which limits what a caller sees by its storage permissions.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? {
        val match = URI_MATCHER.match(uri)
        if (match == UriMatcher.NO_MATCH) return null
        val where = where(uri, match, selection, selectionArgs)
        val cursor = helper!!.readableDatabase.query(TABLE, projection, where.first, where.second, null, null, sortOrder)
        cursor.setNotificationUri(context!!.contentResolver, uri)
        return cursor
    }

    override fun getType(uri: Uri): String? {
        return when (URI_MATCHER.match(uri)) {
            AUDIO -> "vnd.android.cursor.dir/audio"
            VIDEO -> "vnd.android.cursor.dir/video"
            AUDIO_ID, VIDEO_ID -> {
                val cursor = query(uri, arrayOf(MIME_TYPE), null, null, null) ?: return null
                cursor.use { if (it.moveToFirst()) it.getString(0) else null }
            }
            else -> null
        }
    }

    /**
     * Only the media type is set here. Every other column is stored as the caller gives it,
     * whereas a device's media store derives columns such as the display name and mime type from
     * the file.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val match = URI_MATCHER.match(uri)
        if (match != AUDIO && match != VIDEO) throw IllegalArgumentException("Unknown URL $uri")
        val row = ContentValues(values ?: ContentValues())
        row.put(MEDIA_TYPE, mediaType(match))
        val db = helper!!.writableDatabase
        val data = row.getAsString(DATA)
        // As on a device, a file has one row: inserting a path that is already indexed updates that row.
        var id = -1L
        if (data != null) {
            val where = where(uri, match, "$DATA=?", arrayOf(data))
            db.query(TABLE, arrayOf(ID), where.first, where.second, null, null, null).use {
                if (it.moveToFirst()) id = it.getLong(0)
            }
        }
        if (id == -1L) {
            id = db.insertOrThrow(TABLE, null, row)
        } else {
            db.update(TABLE, row, "$ID=?", arrayOf(id.toString()))
        }
        val rowUri = ContentUris.withAppendedId(uri, id)
        context!!.contentResolver.notifyChange(rowUri, null)
        return rowUri
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        val match = URI_MATCHER.match(uri)
        if (match == UriMatcher.NO_MATCH) throw IllegalArgumentException("Unknown URL $uri")
        val where = where(uri, match, selection, selectionArgs)
        val count = helper!!.writableDatabase.update(TABLE, values, where.first, where.second)
        if (count > 0) context!!.contentResolver.notifyChange(uri, null)
        return count
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        val match = URI_MATCHER.match(uri)
        if (match == UriMatcher.NO_MATCH) throw IllegalArgumentException("Unknown URL $uri")
        val where = where(uri, match, selection, selectionArgs)
        val count = helper!!.writableDatabase.delete(TABLE, where.first, where.second)
        if (count > 0) context!!.contentResolver.notifyChange(uri, null)
        return count
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? {
        val match = URI_MATCHER.match(uri)
        if (match != AUDIO_ID && match != VIDEO_ID) throw FileNotFoundException("No file for $uri")
        val cursor = query(uri, arrayOf(DATA), null, null, null) ?: throw FileNotFoundException("No row for $uri")
        val path = cursor.use { if (it.moveToFirst()) it.getString(0) else null }
        if (path == null || !File(path).isFile) throw FileNotFoundException("No file for $uri")
        return ParcelFileDescriptor.open(File(path), ParcelFileDescriptor.parseMode(mode))
    }

    // The rows of the uri's media type (and id), and the caller's selection as given.
    private fun where(uri: Uri, match: Int, selection: String?, selectionArgs: Array<out String>?): Pair<String, Array<String>> {
        val clause = StringBuilder("$MEDIA_TYPE=?")
        val args = arrayListOf(mediaType(match).toString())
        if (match == AUDIO_ID || match == VIDEO_ID) {
            clause.append(" AND $ID=?")
            args.add(ContentUris.parseId(uri).toString())
        }
        if (selection != null && selection.isNotEmpty()) {
            clause.append(" AND (").append(selection).append(")")
        }
        if (selectionArgs != null) {
            for (arg in selectionArgs) args.add(arg)
        }
        return Pair(clause.toString(), args.toTypedArray())
    }

    private fun mediaType(match: Int): Int = if (match == AUDIO || match == AUDIO_ID) MEDIA_TYPE_AUDIO else MEDIA_TYPE_VIDEO

    private class DatabaseHelper(context: Context) : SQLiteOpenHelper(context, "media.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(
                "CREATE TABLE $TABLE (" +
                    "$ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "$MEDIA_TYPE INTEGER NOT NULL, " +
                    "$DATA TEXT, " +
                    "${MediaStore.MediaColumns.DISPLAY_NAME} TEXT, " +
                    "${MediaStore.MediaColumns.TITLE} TEXT, " +
                    "${MediaStore.MediaColumns.DURATION} INTEGER, " +
                    "${MediaStore.MediaColumns.SIZE} INTEGER, " +
                    "$MIME_TYPE TEXT, " +
                    "${MediaStore.MediaColumns.DATE_ADDED} INTEGER, " +
                    "${MediaStore.MediaColumns.DATE_MODIFIED} INTEGER, " +
                    "${MediaStore.MediaColumns.DATE_TAKEN} INTEGER, " +
                    "${MediaStore.MediaColumns.ARTIST} TEXT, " +
                    "${MediaStore.Audio.AudioColumns.ARTIST_ID} INTEGER, " +
                    "${MediaStore.MediaColumns.ALBUM} TEXT, " +
                    "${MediaStore.Audio.AudioColumns.ALBUM_ID} INTEGER, " +
                    "${MediaStore.Video.VideoColumns.TAGS} TEXT, " +
                    "${MediaStore.MediaColumns.WIDTH} INTEGER, " +
                    "${MediaStore.MediaColumns.HEIGHT} INTEGER, " +
                    "${MediaStore.Audio.AudioColumns.IS_RINGTONE} INTEGER NOT NULL DEFAULT 0, " +
                    "${MediaStore.Audio.AudioColumns.IS_ALARM} INTEGER NOT NULL DEFAULT 0, " +
                    "${MediaStore.Audio.AudioColumns.IS_NOTIFICATION} INTEGER NOT NULL DEFAULT 0, " +
                    "${MediaStore.Audio.AudioColumns.IS_MUSIC} INTEGER NOT NULL DEFAULT 0, " +
                    "${MediaStore.Audio.AudioColumns.IS_PODCAST} INTEGER NOT NULL DEFAULT 0)"
            )
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        }
    }

    companion object {
        const val AUTHORITY = "media"

        private const val TABLE = "files"
        private const val ID = MediaStore.MediaColumns._ID
        private const val DATA = MediaStore.MediaColumns.DATA
        private const val MIME_TYPE = MediaStore.MediaColumns.MIME_TYPE
        private const val MEDIA_TYPE = MediaStore.Files.FileColumns.MEDIA_TYPE
        private const val MEDIA_TYPE_AUDIO = MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO
        private const val MEDIA_TYPE_VIDEO = MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO

        private const val AUDIO = 1
        private const val AUDIO_ID = 2
        private const val VIDEO = 3
        private const val VIDEO_ID = 4

        private val URI_MATCHER = UriMatcher(UriMatcher.NO_MATCH).apply {
            for (volume in arrayOf("external", "external_primary", "internal")) {
                addURI(AUTHORITY, "$volume/audio/media", AUDIO)
                addURI(AUTHORITY, "$volume/audio/media/#", AUDIO_ID)
                addURI(AUTHORITY, "$volume/video/media", VIDEO)
                addURI(AUTHORITY, "$volume/video/media/#", VIDEO_ID)
            }
        }
    }
}
