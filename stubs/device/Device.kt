// Stands in for the device around the app under Robolectric: the media files on its external
// storage, its media store (MediaStoreProvider) filled as its media scanner would, the permissions
// a user grants, and a media player that knows each real file's duration (taken from ffprobe).
// One set-up shared by the start (StartApp) and the tests.
package device

import android.Manifest
import android.app.AppOpsManager
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.os.Process
import android.provider.MediaStore
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers
import java.io.File

object Device {

    // Call from a Robolectric test's @Before (or at the start of the test).
    fun setUp(mediaFolder: File? = null) {
        val application = RuntimeEnvironment.getApplication()
        val storage = Environment.getExternalStorageDirectory()
        mediaFolder?.listFiles()?.filter { it.isFile }?.sortedBy { it.name }?.forEach { file ->
            val folder = when (file.extension.lowercase()) {
                "mp3" -> Environment.DIRECTORY_MUSIC
                "mp4" -> Environment.DIRECTORY_MOVIES
                else -> Environment.DIRECTORY_DOWNLOADS
            }
            file.copyTo(File(File(storage, folder), file.name), true)
        }

        Robolectric.setupContentProvider(MediaStoreProvider::class.java, MediaStoreProvider.AUTHORITY)

        shadowOf(application).grantPermissions(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_SETTINGS
        )
        // "Modify system settings" switched on for the app: Settings.System.canWrite reads this app op.
        val appOps = application.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), application.packageName, AppOpsManager.MODE_ALLOWED)

        ShadowMediaPlayer.setMediaInfoProvider { dataSource -> mediaInfo(dataSource) }

        scanMedia(application)
    }

    // Duration in ms of an audio or video file as ffprobe reads it, -1 when ffprobe finds none.
    fun ffprobeDurationMs(file: File): Long {
        val seconds = probe(file)["duration"]?.toDoubleOrNull() ?: return -1
        return Math.round(seconds * 1000)
    }

    // What a device's media scanner does: one media store row per .mp3 and .mp4 file on external storage.
    private fun scanMedia(context: Context) {
        val storage = Environment.getExternalStorageDirectory()
        storage.walkTopDown()
            .onEnter { it == storage || (!it.name.startsWith(".") && !File(it, ".nomedia").exists()) }
            .filter { it.isFile }
            .forEach { file ->
                when (file.extension.lowercase()) {
                    "mp3" -> context.contentResolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, scanValues(file, "audio/mpeg"))
                    "mp4" -> context.contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, scanValues(file, "video/mp4"))
                }
            }
    }

    private fun scanValues(file: File, mimeType: String): ContentValues {
        val info = probe(file)
        val seconds = info["duration"]?.toDoubleOrNull()
        val values = ContentValues()
        values.put(MediaStore.MediaColumns.DATA, file.absolutePath)
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.name)
        values.put(MediaStore.MediaColumns.TITLE, file.nameWithoutExtension)
        values.put(MediaStore.MediaColumns.DURATION, if (seconds == null) 0L else Math.round(seconds * 1000))
        values.put(MediaStore.MediaColumns.SIZE, file.length())
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
        values.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000)
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, file.lastModified() / 1000)
        values.put(MediaStore.MediaColumns.ARTIST, info["TAG:artist"] ?: MediaStore.UNKNOWN_STRING)
        if (mimeType.startsWith("audio/")) {
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, 1)
        }
        return values
    }

    // A player for a data source naming an existing file (path or file:// uri), with its real duration.
    private fun mediaInfo(dataSource: DataSource): ShadowMediaPlayer.MediaInfo? {
        val source = ReflectionHelpers.getField<String>(dataSource, "dataSource") ?: return null
        val path = if (source.startsWith("file:")) Uri.parse(source).path else source
        if (path == null || !path.startsWith("/")) return null
        val file = File(path)
        if (!file.isFile) return null
        val duration = ffprobeDurationMs(file)
        if (duration < 0) return null
        return ShadowMediaPlayer.MediaInfo(duration.toInt(), 0)
    }

    // ffprobe's format entries (duration, TAG:artist) of a file; empty when it cannot read the file.
    private fun probe(file: File): Map<String, String> {
        val entries = HashMap<String, String>()
        try {
            val process = ProcessBuilder(
                "ffprobe", "-v", "error",
                "-show_entries", "format=duration:format_tags=artist",
                "-of", "default=noprint_wrappers=1",
                file.absolutePath
            ).redirectInput(File("/dev/null")).redirectErrorStream(true).start()
            val output = process.inputStream.bufferedReader().readText()
            if (process.waitFor() != 0) return entries
            for (line in output.lines()) {
                val equals = line.indexOf('=')
                if (equals > 0) entries[line.substring(0, equals)] = line.substring(equals + 1)
            }
        } catch (e: Exception) {
        }
        return entries
    }
}
