/*
 * Drives the app's video merger screen under Robolectric, with three generated mp4 clips set up
 * before each test. The main test picks two clips from the grid, confirms them and saves the
 * result under a name typed into the save dialog. It then checks the merged file's length and that
 * the studio screen lists it. The other two tests check that fewer than two clips are refused and
 * what happens when the storage read permission is denied.
 */
package com.ixralio.mp3merger.videocutter.videomerger

import android.Manifest
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.ixralio.mp3merger.videocutter.videomerger.TestSupport.home
import com.ixralio.mp3merger.videocutter.videomerger.TestSupport.tap
import com.ixralio.mp3merger.videocutter.videomerger.TestSupport.tapRow
import com.ixralio.mp3merger.videocutter.videomerger.TestSupport.top
import com.ixralio.mp3merger.videocutter.videomerger.TestSupport.waitUntil
import com.ixralio.mp3merger.videocutter.videomerger.component.activity.MainActivity
import com.ixralio.mp3merger.videocutter.videomerger.dialog.DialogSave
import com.ixralio.mp3merger.videocutter.videomerger.screen.StudioScreen
import com.ixralio.mp3merger.videocutter.videomerger.screen.studio.StudioVideoScreen
import com.ixralio.mp3merger.videocutter.videomerger.untils.Config
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class VideoMergerTest {

    @Before
    fun setUp() {
        // Each test starts from the same three clips. The merge test's expected length relies on
        // the last argument given to clipA and clipC here.
        TestSupport.device {
            TestSupport.mp4(it, "clipA", 2)
            TestSupport.mp4(it, "clipB", 3)
            TestSupport.mp4(it, "clipC", 4)
        }
    }

    /** Home > video merger, its grid loaded. */
    private fun openMerger(): MainActivity {
        // Opens the merger from the home screen and returns only once the grid shows a row for
        // each of the three clips from setUp. Every test that uses it can then tap rows 0 to 2 by
        // position.
        val activity = home().get()
        tap(activity.findViewById(R.id.imVideoMagner))
        waitUntil { activity.findViewById<RecyclerView>(R.id.lvVideoSelect)?.adapter?.itemCount == 3 }
        return activity
    }

    /**
     * Idles the main looper first so the rows are bound. The !! calls throw if the adapter is
     * missing or a position has no laid-out view holder, so this assumes every row is on screen.
     */
    private fun titles(list: RecyclerView): List<String> {
        TestSupport.idle()
        return (0 until list.adapter!!.itemCount).map {
            list.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.tvName).text.toString()
        }
    }

    @Test
    fun mergeJoinsTwoAndTheStudioListsIt() {
        val activity = openMerger()
        val grid = activity.findViewById<RecyclerView>(R.id.lvVideoSelect)
        // Row 2 is tapped before row 0. The confirm list must then show clipC before clipA, which
        // checks that the order of picking is kept rather than the grid's order.
        tapRow(grid, 2)
        tapRow(grid, 0)
        assertEquals(2, activity.findViewById<RecyclerView>(R.id.lvSelectedVideo).adapter!!.itemCount)
        tap(activity.findViewById(R.id.imSuccessVideoSelect))

        val pager = activity.findViewById<ViewPager>(R.id.viewpagerVideoMerger)
        // Confirming two or more clips moves the merger's pager from page 0 to page 1.
        assertEquals(1, pager.currentItem)
        assertEquals(listOf("clipC", "clipA"), titles(activity.findViewById(R.id.lvVideoConfirm)))
        tap(activity.findViewById(R.id.imSearchToolbar1))
        // The cast throws ClassCastException if the newest dialog is not the save dialog, so the
        // toolbar tap must be what opened it.
        val dialog = ShadowDialog.getLatestDialog() as DialogSave
        dialog.findViewById<EditText>(R.id.edtFileName).setText("joined")
        tap(dialog.findViewById(R.id.tvOk))

        // The merge finishes asynchronously, so this waits for the studio screen to come on top
        // before checking the toast and the pages.
        waitUntil { top(activity) is StudioScreen }
        assertEquals(activity.getString(R.string.save_video), ShadowToast.getTextOfLatestToast())
        assertEquals(0, pager.currentItem)
        val out = File(Config.PATH, "joined.mp4")
        // With clipC and clipA picked, 6000 ms is the sum of their lengths as set up in setUp (4
        // plus 2). A 150 ms tolerance allows for encoding slack.
        assertEquals(6000.0, TestSupport.durationMs(out).toDouble(), 150.0)
        assertEquals(1, activity.findViewById<ViewPager>(R.id.viewpagerStudio).currentItem)
        // listVideo is a shared static list and may fill after the screen is shown, so the test
        // waits for it before checking that only the joined video is listed.
        waitUntil { StudioVideoScreen.listVideo.isNotEmpty() }
        assertEquals(listOf("joined"), StudioVideoScreen.listVideo.map { it.title })
    }

    @Test
    fun fewerThanTwoAreRefused() {
        val activity = openMerger()
        val grid = activity.findViewById<RecyclerView>(R.id.lvVideoSelect)
        val strip = activity.findViewById<RecyclerView>(R.id.lvSelectedVideo)
        tapRow(grid, 0)
        tapRow(grid, 1)
        // a tap in the strip takes that video out again
        tapRow(strip, 0)
        assertEquals(1, strip.adapter!!.itemCount)
        tap(activity.findViewById(R.id.imSuccessVideoSelect))
        // The refusal is checked by the toast text and by the pager staying on page 0.
        assertEquals(activity.getString(R.string.select_audio), ShadowToast.getTextOfLatestToast())
        assertEquals(0, activity.findViewById<ViewPager>(R.id.viewpagerVideoMerger).currentItem)
    }

    @Test
    fun searchWithTheStoragePermissionRefusedLoadsNothing() {
        // The permission is denied before the activity is built, so the merger opens with no read
        // access to storage.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        val activity = home().get()
        tap(activity.findViewById(R.id.imVideoMagner))
        tap(activity.findViewById(R.id.imSearchToolbar1))
        activity.findViewById<EditText>(R.id.edtSearchToolbar1).setText("clip")
        // A null result means no view with the grid's id exists in the activity at all, not only
        // that the grid is empty.
        assertEquals(null, activity.findViewById<RecyclerView>(R.id.lvVideoSelect))
    }
}
