/*
 * Robolectric tests of the studio screen, which lists only the files under Config.PATH and plays,
 * renames, deletes, searches, selects, sets as default sounds and shares them. setUp writes two
 * mp3s and two mp4s into Config.PATH and one of each onto device storage, then opens the studio
 * and waits for its background load to fill the audio list. The helpers reach through the fragment
 * tree to each page's lvFiles list. rows() checks that the MediaStore entries follow each change
 * made on disk. menu() and pick() drive popup menus, which open in their own windows outside the
 * activity's view tree, and confirm() accepts the alert that follows a delete.
 */
package com.ixralio.mp3merger.videocutter.videomerger

import android.content.DialogInterface
import android.content.Intent
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.provider.MediaStore
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.SeekBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.ixralio.mp3merger.videocutter.videomerger.TestSupport.home
import com.ixralio.mp3merger.videocutter.videomerger.TestSupport.idle
import com.ixralio.mp3merger.videocutter.videomerger.TestSupport.mp3
import com.ixralio.mp3merger.videocutter.videomerger.TestSupport.mp4
import com.ixralio.mp3merger.videocutter.videomerger.TestSupport.tap
import com.ixralio.mp3merger.videocutter.videomerger.TestSupport.tapRow
import com.ixralio.mp3merger.videocutter.videomerger.TestSupport.top
import com.ixralio.mp3merger.videocutter.videomerger.TestSupport.waitUntil
import com.ixralio.mp3merger.videocutter.videomerger.adapter.BaseRecyclerAdapter
import com.ixralio.mp3merger.videocutter.videomerger.component.activity.MainActivity
import com.ixralio.mp3merger.videocutter.videomerger.model.Audios
import com.ixralio.mp3merger.videocutter.videomerger.model.Videos
import com.ixralio.mp3merger.videocutter.videomerger.screen.StudioScreen
import com.ixralio.mp3merger.videocutter.videomerger.screen.studio.StudioAudioScreen
import com.ixralio.mp3merger.videocutter.videomerger.screen.studio.StudioVideoScreen
import com.ixralio.mp3merger.videocutter.videomerger.untils.Config
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPausedAsyncTask
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StudioTest {

    /**
     * The controller is kept so that a test can recreate or destroy the activity.
     */
    private lateinit var home: ActivityController<MainActivity>
    private lateinit var activity: MainActivity
    /**
     * The getter reads Config.PATH afresh on each use.
     */
    private val saved get() = File(Config.PATH)
    private val audioUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
    private val videoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI

    @Before
    fun setUp() {
        saved.mkdirs()
        mp3(saved, "one", 2)
        // This file is 3 s long at 880 Hz, while "one" is 2 s at the default 440 Hz; the player
        // later shows these lengths as 00:02 and 00:03.
        mp3(saved, "two", 3, 880)
        mp4(saved, "clip", 2)
        mp4(saved, "film", 1)
        // These device files lie outside Config.PATH, and the studio lists must never show them.
        TestSupport.device { mp3(it, "other", 1); mp4(it, "movie", 1) }
        home = home()
        activity = home.get()
        tap(activity.findViewById(R.id.imStudio))
        // The list is filled off the main thread, so the test polls and idles until both saved
        // mp3s show.
        waitUntil { audioList().adapter!!.itemCount == 2 }
    }

    private fun studio() = (top(activity) as StudioScreen).requireView()
    /**
     * single() throws when the child fragment manager holds no fragment of type T, or more than
     * one.
     */
    private inline fun <reified T : Fragment> fragment(): T =
        (top(activity) as StudioScreen).childFragmentManager.fragments.filterIsInstance<T>().single()
    private inline fun <reified T : Fragment> page(): View = fragment<T>().requireView()
    private fun audioList(): RecyclerView = page<StudioAudioScreen>().findViewById(R.id.lvFiles)
    private fun videoList(): RecyclerView = page<StudioVideoScreen>().findViewById(R.id.lvFiles)
    /**
     * Each row must be either an Audios or a Videos; any other row type throws a
     * ClassCastException.
     */
    private fun titles(list: RecyclerView) = (list.adapter as BaseRecyclerAdapter<*, *>).list.map { (it as? Audios)?.title ?: (it as Videos).title }
    private fun audio(id: Int): View = page<StudioAudioScreen>().findViewById(id)
    private fun text(id: Int) = (audio(id) as TextView).text.toString()
    private fun file(name: String) = File(saved, name).absolutePath

    /**
     * The selection adds " AND title=?" only when a title is given, and listOfNotNull drops the
     * null title, so the argument count always matches the placeholders; for example,
     * rows(audioUri, path, "song") binds two arguments.
     */
    private fun rows(uri: Uri, path: String, title: String? = null): Int =
        activity.contentResolver.query(uri, null, "_data=?" + (if (title == null) "" else " AND title=?"),
            listOfNotNull(path, title).toTypedArray(), null)!!.use { it.count }

    /**
     * The wait expects exactly two rows, so this only works while both saved videos still exist.
     */
    private fun openVideoTab() {
        tap(studio().findViewById(R.id.tvVideo))
        waitUntil { videoList().adapter!!.itemCount == 2 }
    }

    /** Taps the row's more button, then the item titled [title] in the popup menu that opens. */
    private fun menu(list: RecyclerView, position: Int, title: Int) {
        tap(list.findViewHolderForAdapterPosition(position)!!.itemView.findViewById(R.id.imMore))
        pick(title)
    }

    private fun pick(title: Int) {
        // WindowManagerGlobal's mViews holds the root view of every attached window with the
        // newest last, so the reversed list is searched newest first; firstNotNullOf throws if no
        // window holds a ListView.
        val global = ReflectionHelpers.callStaticMethod<Any>(Class.forName("android.view.WindowManagerGlobal"), "getInstance")
        val menu = ReflectionHelpers.getField<List<View>>(global, "mViews").reversed().firstNotNullOf { find(it) }
        val adapter = menu.adapter
        // The item is matched by its displayed title, and first() throws when no item has that
        // title.
        val position = (0 until adapter.count).first { (adapter.getItem(it) as MenuItem).title == activity.getString(title) }
        // The click goes through the ListView with the adapter's own view and id, just as a touch
        // on the row would.
        menu.performItemClick(adapter.getView(position, null, menu), position, adapter.getItemId(position))
        idle()
    }

    private fun find(view: View): ListView? {
        if (view is ListView) return view
        // A depth-first search, so the first ListView met wins.
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i))?.let { return it }
        return null
    }

    private fun confirm() {
        // A delete is confirmed through the alert's negative button; every check after confirm()
        // expects the file to be gone.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
    }

    @Test
    fun listsSavedFilesOnlyAndPlaysTheTappedOne() {
        assertEquals(listOf("one", "two"), titles(audioList()))
        // The lambda reads the private field again at each call instead of holding one player
        // instance.
        val player = { ReflectionHelpers.getField<MediaPlayer>(fragment<StudioAudioScreen>(), "mediaPlayer") }
        tapRow(audioList(), 0)
        assertTrue(audio(R.id.loPlayAudio).isShown)
        assertEquals(listOf("one", "00:02"), listOf(text(R.id.tvNameAudio), text(R.id.tvMax)))
        assertTrue(player().isPlaying)
        // Previous from the first row wraps around to the last row, and next from the last row
        // wraps back to the first.
        tap(audio(R.id.imPrevious))
        assertEquals("two", text(R.id.tvNameAudio))
        tap(audio(R.id.imNext))
        assertEquals("one", text(R.id.tvNameAudio))
        tap(audio(R.id.imNext))
        assertEquals(listOf("two", "00:03"), listOf(text(R.id.tvNameAudio), text(R.id.tvMax)))
        tap(audio(R.id.imPlayPause))
        assertFalse(player().isPlaying)
        (audio(R.id.seekBar) as SeekBar).progress = 2000
        idle()
        assertEquals(2000, player().currentPosition)
        waitUntil { text(R.id.tvCurrent) == "00:02" }
        tap(audio(R.id.imClose))
        assertFalse(audio(R.id.loPlayAudio).isShown)

        openVideoTab()
        assertEquals(1, studio().findViewById<ViewPager>(R.id.viewpagerStudio).currentItem)
        assertEquals(listOf("clip", "film"), titles(videoList()))
        // A tapped video is not played inside the app: the row starts an ACTION_VIEW intent for a
        // content uri that ends in the file's name.
        tapRow(videoList(), 1)
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(listOf(Intent.ACTION_VIEW, "video/mp4", "content", "film.mp4"), listOf(view.action, view.type, view.data!!.scheme, view.data!!.lastPathSegment))

        tap(studio().findViewById(R.id.imSearchToolbar1))
        // The filter ignores case: "CLI" still keeps "clip".
        studio().findViewById<EditText>(R.id.edtSearchToolbar1).setText("CLI")
        assertEquals(listOf("clip"), titles(videoList()))
    }

    @Test
    fun renameRefusesAnEmptyNameThenRenamesFileAndRow() {
        menu(audioList(), 0, R.string.rename)
        val dialog = ShadowDialog.getLatestDialog()
        // OK with an empty name only shows a toast, and the dialog stays open.
        tap(dialog.findViewById(R.id.tvOkDialog))
        assertEquals(activity.getString(R.string.file_name_empty), ShadowToast.getTextOfLatestToast())
        assertTrue(dialog.isShowing)
        dialog.findViewById<EditText>(R.id.edtNewName).setText("song")
        tap(dialog.findViewById(R.id.tvOkDialog))
        assertFalse(File(file("one.mp3")).exists())
        assertTrue(File(file("song.mp3")).exists())
        // The media row follows the file: none is left under the old path, and exactly one exists
        // under the new path with the new title.
        assertEquals(listOf(0, 1), listOf(rows(audioUri, file("one.mp3")), rows(audioUri, file("song.mp3"), "song")))
        assertEquals(listOf("song", "two"), titles(audioList()))
        tapRow(audioList(), 0)
        // The renamed row still plays the same 2-second file.
        assertEquals(listOf("song", "00:02"), listOf(text(R.id.tvNameAudio), text(R.id.tvMax)))

        openVideoTab()
        menu(videoList(), 0, R.string.rename)
        val videoDialog = ShadowDialog.getLatestDialog()
        videoDialog.findViewById<EditText>(R.id.edtNewName).setText("trip")
        tap(videoDialog.findViewById(R.id.tvOkDialog))
        assertEquals(listOf(false, true), listOf(File(file("clip.mp4")).exists(), File(file("trip.mp4")).exists()))
        assertEquals(listOf(0, 1), listOf(rows(videoUri, file("clip.mp4")), rows(videoUri, file("trip.mp4"), "trip")))
        tapRow(videoList(), 0)
        assertEquals("trip.mp4", shadowOf(activity).nextStartedActivity.data!!.lastPathSegment)
    }

    @Test
    fun deletesOneFromItsMenuAndTheChosenOnesInSelectMode() {
        menu(audioList(), 0, R.string.delete)
        confirm()
        assertEquals(listOf(false, 0), listOf(File(file("one.mp3")).exists(), rows(audioUri, file("one.mp3"))))
        assertEquals(listOf("two"), titles(audioList()))

        // A long press enters select mode, which shows select-all; the delete then runs off the
        // main thread until the empty-list label appears.
        audioList().findViewHolderForAdapterPosition(0)!!.itemView.performLongClick()
        idle()
        assertTrue(studio().findViewById<View>(R.id.imSelectAllToolbar1).isShown)
        tap(studio().findViewById(R.id.imSelectAllToolbar1))
        tap(studio().findViewById(R.id.imDeleteToolbar1))
        confirm()
        waitUntil { audio(R.id.tvNoFileAudio).isShown }
        assertEquals(listOf(false, 0, 0), listOf(File(file("two.mp3")).exists(), rows(audioUri, file("two.mp3")), audioList().adapter!!.itemCount))
        // The first back only leaves select mode and brings the search button back.
        activity.onBackPressed()
        idle()
        assertTrue(studio().findViewById<View>(R.id.imSearchToolbar1).isShown)
        assertFalse(studio().findViewById<View>(R.id.imDeleteToolbar1).isShown)

        openVideoTab()
        menu(videoList(), 0, R.string.delete)
        confirm()
        assertEquals(listOf(false, 0), listOf(File(file("clip.mp4")).exists(), rows(videoUri, file("clip.mp4"))))
        assertEquals(listOf("film"), titles(videoList()))
        // Outside select mode, back leaves the studio altogether.
        activity.onBackPressed()
        idle()
        assertFalse(top(activity) is StudioScreen)
    }

    @Test
    fun selectAndDeleteActOnTheShownRowsAndDeletedFilesStayGoneWhenTheSearchIsCleared() {
        val search = { tap(studio().findViewById(R.id.imSearchToolbar1)) }
        search()
        studio().findViewById<EditText>(R.id.edtSearchToolbar1).setText("tw")
        idle()
        // With the filter "tw", row 0 is "two", and only two.mp3 may be deleted, so selection
        // follows the shown rows, not the full list.
        audioList().findViewHolderForAdapterPosition(0)!!.itemView.performLongClick()
        tapRow(audioList(), 0)
        tap(studio().findViewById(R.id.imDeleteToolbar1))
        confirm()
        waitUntil { !File(file("one.mp3")).exists() || !File(file("two.mp3")).exists() }
        assertEquals(listOf(true, false), listOf(File(file("one.mp3")).exists(), File(file("two.mp3")).exists()))
        activity.onBackPressed()
        idle()
        // Opening the search again shows only "one", so the deletion also removed "two" from the
        // unfiltered list.
        search()
        assertEquals(listOf("one"), titles(audioList()))
        menu(audioList(), 0, R.string.delete)
        confirm()
        search()
        search()
        // After two more toggles of the search the list is empty, so a file deleted while
        // searching does not come back.
        assertEquals(emptyList<String>(), titles(audioList()))

        openVideoTab()
        videoList().findViewHolderForAdapterPosition(0)!!.itemView.performLongClick()
        tapRow(videoList(), 0)
        tap(studio().findViewById(R.id.imDeleteToolbar1))
        confirm()
        waitUntil { !File(file("clip.mp4")).exists() }
        // Switching to the audio tab and back reloads the video list.
        val switchTabs = { tap(studio().findViewById(R.id.tvAudio)); tap(studio().findViewById(R.id.tvVideo)) }
        switchTabs()
        assertEquals(listOf("film"), titles(videoList()))
        menu(videoList(), 0, R.string.delete)
        confirm()
        switchTabs()
        assertEquals(emptyList<String>(), titles(videoList()))
    }

    @Test
    fun theStudioComesBackWhenTheActivityIsRebuiltAndALoadEndingAfterItsScreenIsGoneIsDropped() {
        // recreate() rebuilds the activity as a configuration change would, and the studio must
        // come back and reload on its own.
        activity = home.recreate().get()
        waitUntil { audioList().adapter!!.itemCount == 2 }
        assertEquals(listOf("one", "two"), titles(audioList()))

        activity.onBackPressed()
        idle()
        val loads = mutableListOf<Runnable>()
        // Each AsyncTask the studio starts is queued here instead of run, so the loads can finish
        // after the activity is gone.
        ShadowPausedAsyncTask.overrideExecutor { loads.add(it) }
        tap(activity.findViewById(R.id.imStudio))
        home.pause().stop().destroy()
        // Opening the studio starts exactly two loads; running them after destroy() must not
        // throw.
        assertEquals(2, loads.size)
        loads.forEach { it.run() }
        idle()
    }

    @Test
    fun setsTheDefaultSoundsAndSharesThroughTheFileProvider() {
        // Each case names the row to use, the "set as" submenu item and the RingtoneManager type
        // to read back; the notification and the alarm both use row 1.
        for ((row, item, type) in listOf(
            Triple(0, R.string.ringstone, RingtoneManager.TYPE_RINGTONE),
            Triple(1, R.string.noti, RingtoneManager.TYPE_NOTIFICATION),
            Triple(1, R.string.alarm, RingtoneManager.TYPE_ALARM)
        )) {
            menu(audioList(), row, R.string.set_as)
            pick(item)
            val uri = RingtoneManager.getActualDefaultRingtoneUri(activity, type)
            // The default uri is resolved through the content resolver to its _data path, which
            // must be the saved file itself.
            val path = activity.contentResolver.query(uri, arrayOf("_data"), null, null, null)!!.use { it.moveToFirst(); it.getString(0) }
            assertEquals(file(if (row == 0) "one.mp3" else "two.mp3"), path)
            assertEquals(activity.getString(R.string.set_success, activity.getString(item)), ShadowToast.getTextOfLatestToast())
        }

        // Sharing starts a chooser around a send intent whose FileProvider uri uses the package
        // name as its authority.
        menu(audioList(), 0, R.string.share)
        assertEquals(listOf("audio/*", "content", activity.packageName, "one.mp3"), shared())
        openVideoTab()
        menu(videoList(), 0, R.string.share)
        assertEquals(listOf("video/mp4", "content", activity.packageName, "clip.mp4"), shared())
    }

    /** The type and the stream's uri of what the chooser just started shares. */
    private fun shared(): List<String?> {
        // This consumes the started intent, so each share is checked once.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val stream = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        return listOf(send.type, stream.scheme, stream.authority, stream.lastPathSegment)
    }
}
