/*
 * Robolectric tests of the audio merger, reached from the home screen. They cover choosing songs,
 * the strip of chosen songs, the confirm page and saving a merge into the studio. They also cover
 * search, and how a save behaves while the FFmpeg instance is busy, after the activity is rebuilt,
 * and without the storage permission. setUp seeds three mp3 files through TestSupport, opens the
 * merger and waits until its list shows all three. The helpers read titles and items straight from
 * the adapters and the current page from the ViewPager.
 */
package com.ixralio.mp3merger.videocutter.videomerger

import android.Manifest
import android.app.Dialog
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.ixralio.mp3merger.videocutter.videomerger.TestSupport.durationMs
import com.github.kohiyadav.libffmpeg.FFmpeg
import com.github.kohiyadav.libffmpeg.FFmpegExecuteResponseHandler
import com.ixralio.mp3merger.videocutter.videomerger.TestSupport.home
import com.ixralio.mp3merger.videocutter.videomerger.TestSupport.idle
import com.ixralio.mp3merger.videocutter.videomerger.TestSupport.mp3
import com.ixralio.mp3merger.videocutter.videomerger.TestSupport.tap
import com.ixralio.mp3merger.videocutter.videomerger.TestSupport.tapRow
import com.ixralio.mp3merger.videocutter.videomerger.TestSupport.top
import com.ixralio.mp3merger.videocutter.videomerger.TestSupport.waitUntil
import com.ixralio.mp3merger.videocutter.videomerger.adapter.BaseRecyclerAdapter
import com.ixralio.mp3merger.videocutter.videomerger.component.activity.MainActivity
import com.ixralio.mp3merger.videocutter.videomerger.model.Audios
import com.ixralio.mp3merger.videocutter.videomerger.screen.AudioMergerScreen
import com.ixralio.mp3merger.videocutter.videomerger.screen.StudioScreen
import com.ixralio.mp3merger.videocutter.videomerger.screen.studio.StudioAudioScreen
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AudioMergerTest {

    private lateinit var songs: List<File>
    private lateinit var home: ActivityController<MainActivity>
    private lateinit var activity: MainActivity
    private lateinit var merger: View
    private lateinit var list: RecyclerView

    @Before
    fun setUp() {
        // The third title contains an apostrophe, and it is one of the two songs merged in the
        // first test.
        TestSupport.device { songs = listOf(mp3(it, "alpha", 2), mp3(it, "bravo", 3, 660), mp3(it, "charlie's", 1, 880)) }
        home = home()
        activity = home.get()
        tap(activity.findViewById(R.id.imMusicMagner))
        merger = (top(activity) as AudioMergerScreen).requireView()
        list = activity.findViewById(R.id.lvAudioSelect)
        waitUntil { list.adapter!!.itemCount == 3 }
    }

    @Suppress("UNCHECKED_CAST")
    private fun items(list: RecyclerView) = (list.adapter as BaseRecyclerAdapter<Audios, *>).list

    private fun titles(list: RecyclerView) = items(list).map { it.title }

    /**
     * Page 0 is the song list and page 1 is the confirm list, as the tests below check.
     */
    private fun page() = merger.findViewById<ViewPager>(R.id.viewpagerAudioMerger).currentItem

    @Test
    fun mergesTwoChosenSongsIntoOneFileInTheStudio() {
        tapRow(list, 0)
        tapRow(list, 2)
        // Tapping a row sets that song's isSelect flag.
        assertEquals(listOf(true, false, true), items(list).map { it.isSelect })
        tap(activity.findViewById(R.id.imSuccessAudicSelect))
        assertEquals(1, page())
        assertEquals(listOf("alpha", "charlie's"), titles(activity.findViewById(R.id.lvAudioConfirm)))

        // On the confirm page, this toolbar button opens the save dialog rather than search.
        tap(merger.findViewById(R.id.imSearchToolbar1))
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.edtFileName).setText("joined")
        tap(dialog.findViewById(R.id.tvOk))
        waitUntil(60) { top(activity) is StudioScreen }

        val joined = File(Config.PATH, "joined.mp3")
        // The merged file must last as long as both sources together, within 150 ms.
        assertEquals((durationMs(songs[0]) + durationMs(songs[2])).toDouble(), durationMs(joined).toDouble(), 150.0)
        assertEquals(activity.getString(R.string.save_audio), ShadowToast.getTextOfLatestToast())
        // After saving, the merger is back on its first page, and the studio lists only the new
        // file with its full path.
        assertEquals(0, page())
        val studio = (top(activity) as StudioScreen).childFragmentManager.fragments.filterIsInstance<StudioAudioScreen>().single()
        val files = studio.requireView().findViewById<RecyclerView>(R.id.lvFiles)
        waitUntil { files.adapter!!.itemCount > 0 }
        assertEquals(listOf("joined"), titles(files))
        assertEquals(joined.absolutePath, items(files)[0].data)
    }

    @Test
    fun refusesFewerThanTwoAfterOneIsTakenOutOfTheStrip() {
        tapRow(list, 0)
        tapRow(list, 1)
        val strip = activity.findViewById<RecyclerView>(R.id.lvSelectedAudio)
        assertEquals(2, strip.adapter!!.itemCount)
        // Tapping a strip row removes it and clears that song's selection in the list, leaving one
        // song.
        tapRow(strip, 0)
        assertEquals(listOf("bravo"), titles(strip))
        assertEquals(listOf(false, true, false), items(list).map { it.isSelect })

        tap(activity.findViewById(R.id.imSuccessAudicSelect))
        // With fewer than two songs, the confirm step is refused with a toast and the page stays
        // the same.
        assertEquals(activity.getString(R.string.select_audio), ShadowToast.getTextOfLatestToast())
        assertEquals(0, page())
    }

    @Test
    fun searchNarrowsTheListByTitle() {
        val search = merger.findViewById<EditText>(R.id.edtSearchToolbar1)
        assertFalse(search.isShown)
        tap(merger.findViewById(R.id.imSearchToolbar1))
        assertTrue(search.isShown)
        search.setText("RAV")
        // The filter ignores case and matches inside titles. Clearing it brings back all three
        // songs in their first order.
        assertEquals(listOf("bravo"), titles(list))
        search.setText("")
        assertEquals(listOf("alpha", "bravo", "charlie's"), titles(list))
    }

    /** Picks the first two songs, goes on to the confirm page and opens the save dialog with the name "joined". */
    private fun saveDialog(): Dialog {
        tapRow(list, 0)
        tapRow(list, 1)
        tap(activity.findViewById(R.id.imSuccessAudicSelect))
        tap(merger.findViewById(R.id.imSearchToolbar1))
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.edtFileName).setText("joined")
        return dialog
    }

    @Test
    fun aSaveWhileAnotherCommandRunsLeavesNoProgressDialogUp() {
        var running = true
        // Reads an eight-second silent input at real-time speed into a null output, so the FFmpeg
        // instance is still busy when save is tapped.
        FFmpeg.getInstance(activity).execute(arrayOf("-re", "-f", "lavfi", "-i", "anullsrc", "-t", "8", "-f", "null", "-"),
            object : FFmpegExecuteResponseHandler {
                override fun onSuccess(message: String) {}
                override fun onProgress(message: String) {}
                override fun onFailure(message: String) {}
                override fun onStart() {}
                override fun onFinish() { running = false }
            })
        tap(saveDialog().findViewById(R.id.tvOk))
        // The save must not leave a progress dialog showing while the other command holds FFmpeg.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        // The command is allowed to finish, so it does not run on into later tests.
        waitUntil { !running }
    }

    @Test
    fun aMergeEndingAfterTheScreenIsRebuiltIsSavedAndOpensTheStudio() {
        // performClick returns true only when a click listener ran, so check fails if the button
        // had none.
        check(saveDialog().findViewById<View>(R.id.tvOk).performClick())
        // The activity is rebuilt while the merge may still be running. The new activity must
        // still end on the studio, with the file saved.
        activity = home.recreate().get()
        waitUntil(60) { top(activity) is StudioScreen }
        assertTrue(File(Config.PATH, "joined.mp3").exists())
    }

    @Test
    fun searchWithTheStoragePermissionRefusedLoadsNothing() {
        // Goes back to home first, so the merger is opened again only after the permission is
        // denied.
        activity.onBackPressed()
        idle()
        shadowOf(activity.application).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        tap(activity.findViewById(R.id.imMusicMagner))
        merger = (top(activity) as AudioMergerScreen).requireView()
        tap(merger.findViewById(R.id.imSearchToolbar1))
        merger.findViewById<EditText>(R.id.edtSearchToolbar1).setText("a")
        // Without the permission, the selection list is not in the activity's view hierarchy at
        // all.
        assertEquals(null, activity.findViewById<RecyclerView>(R.id.lvAudioSelect))
    }
}
