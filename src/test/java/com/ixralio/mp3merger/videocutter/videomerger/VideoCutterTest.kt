/*
 * Robolectric tests of the video cutter. A clip is picked from the home screen's video grid, and
 * MainVideoCutter is built from the intent the grid records. The test drags the timeline handles,
 * saves through DialogSave into Config.PATH, and then checks the output's length and first frame
 * with ffmpeg. After a save, the home activity must show the studio on its video page with the new
 * file listed. setUp puts a 6-second clipA and a 4-second clipB on the device, and `refusals`
 * covers the ranges and names that a save rejects.
 */
package com.ixralio.mp3merger.videocutter.videomerger

import android.app.Dialog
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.ixralio.mp3merger.videocutter.videomerger.TestSupport.drag
import com.ixralio.mp3merger.videocutter.videomerger.TestSupport.home
import com.ixralio.mp3merger.videocutter.videomerger.TestSupport.tap
import com.ixralio.mp3merger.videocutter.videomerger.TestSupport.tapRow
import com.ixralio.mp3merger.videocutter.videomerger.TestSupport.top
import com.ixralio.mp3merger.videocutter.videomerger.TestSupport.waitUntil
import com.ixralio.mp3merger.videocutter.videomerger.component.activity.MainActivity
import com.ixralio.mp3merger.videocutter.videomerger.component.activity.MainVideoCutter
import com.ixralio.mp3merger.videocutter.videomerger.dialog.DialogSave
import com.ixralio.mp3merger.videocutter.videomerger.screen.StudioScreen
import com.ixralio.mp3merger.videocutter.videomerger.screen.VideoCutterScreen
import com.ixralio.mp3merger.videocutter.videomerger.screen.studio.StudioVideoScreen
import com.ixralio.mp3merger.videocutter.videomerger.untils.Config
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class VideoCutterTest {

    @Before
    fun setUp() {
        TestSupport.device {
            TestSupport.mp4(it, "clipA", 6)
            TestSupport.mp4(it, "clipB", 4)
        }
    }

    /** Home > video cutter > tap row [row] of the grid; the cutter built from the recorded intent. */
    private fun openCutter(activity: MainActivity, row: Int): ActivityController<MainVideoCutter> {
        tap(activity.findViewById(R.id.imVideoCutter))
        val screen = top(activity) as VideoCutterScreen
        val grid = activity.findViewById<RecyclerView>(R.id.lvVideoCutter)
        // The grid is filled off the main thread, so the test waits for both clips to show.
        waitUntil { screen.listVideoAdapter?.itemCount == 2 }
        tapRow(grid, row)
        return Robolectric.buildActivity(MainVideoCutter::class.java, shadowOf(activity).nextStartedActivity).setup()
    }

    /** Drags the trimmer handle at [fromMs] to [toMs] on the video of [maxMs]. */
    private fun moveHandle(cutter: MainVideoCutter, maxMs: Int, fromMs: Int, toMs: Int) {
        val timeLine = cutter.findViewById<android.view.View>(R.id.timeLineTrimmer)
        drag(timeLine, fromMs * timeLine.width / maxMs.toFloat(), toMs * timeLine.width / maxMs.toFloat())
    }

    private fun saveDialog(): DialogSave = ShadowDialog.getLatestDialog() as DialogSave

    private fun fillName(dialog: Dialog, name: String) {
        dialog.findViewById<EditText>(R.id.edtFileName).setText(name)
        tap(dialog.findViewById(R.id.tvOk))
    }

    /** md5 of the first decoded frame from [seconds] on. */
    private fun frameMd5(file: File, seconds: Int): String {
        // ffmpeg seeks to [seconds], decodes one frame and writes its md5 line. Errors go into the
        // same stream, so a failed run returns error text instead of a hash.
        val process = ProcessBuilder("ffmpeg", "-v", "error", "-ss", "$seconds", "-i", file.path, "-frames:v", "1", "-f", "md5", "-")
            .redirectErrorStream(true).start()
        return process.inputStream.bufferedReader().readText().also { process.waitFor() }
    }

    @Test
    fun trimSavesTheRangeAndTheStudioListsIt() {
        val activity = home().get()
        val controller = openCutter(activity, 0)
        val cutter = controller.get()
        // The start handle moves from 0 to 1000 ms, then the end handle from 6000 to 4500 ms.
        moveHandle(cutter, 6000, 0, 1000)
        moveHandle(cutter, 6000, 6000, 4500)
        tap(cutter.findViewById(R.id.imSaveToolbar2))
        fillName(saveDialog(), "part")

        // Saving runs in the background and ends by finishing the cutter.
        waitUntil { cutter.isFinishing }
        assertEquals(cutter.getString(R.string.save_video), ShadowToast.getTextOfLatestToast())
        // The cutter is torn down and the looper idled before the home activity is checked.
        controller.pause().stop().destroy()
        TestSupport.idle()

        // 1.0 s .. 4.5 s selected: the copy starts at 1 s and lasts the 3.5 s selected
        val out = File(Config.PATH, "part.mp4")
        // 3500 ms is checked within a tolerance of 150 ms.
        assertEquals(3500.0, TestSupport.durationMs(out).toDouble(), 150.0)
        val source = File(cutter.intent.getStringExtra("put path video")!!)
        assertEquals("clipA.mp4", source.name)
        // The output's first frame must match the source frame at 1 s, so the cut begins at the
        // selected start.
        assertEquals(frameMd5(source, 1), frameMd5(out, 0))

        assertTrue(top(activity) is StudioScreen)
        assertEquals(1, activity.findViewById<ViewPager>(R.id.viewpagerStudio).currentItem)
        waitUntil { StudioVideoScreen.listVideo.any { it.title == "part" } }
        // TestSupport.device resets the static list, so the saved part must be its only entry.
        assertEquals(listOf(out.path), StudioVideoScreen.listVideo.map { it.data })
    }

    @Test
    fun refusals() {
        val activity = home().get()
        val cutter = openCutter(activity, 1).get()
        val save = cutter.findViewById<android.view.View>(R.id.imSaveToolbar2)
        val refused = cutter.getString(R.string.can_not_save_video)

        // the full length
        tap(save)
        val first = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(refused, shadowOf(first).message)
        first.dismiss()
        // nothing: the start handle dragged onto the end
        moveHandle(cutter, 4000, 0, 4000)
        tap(save)
        val second = ShadowAlertDialog.getLatestAlertDialog()
        // Each refusal shows a new alert rather than reusing the first one.
        assertNotSame(first, second)
        assertTrue(second.isShowing)
        assertEquals(refused, shadowOf(second).message)
        second.dismiss()

        // a part: DialogSave opens, and refuses an empty name and a name already saved
        moveHandle(cutter, 4000, 4000, 1000)
        tap(save)
        val dialog = saveDialog()
        fillName(dialog, "")
        assertEquals(cutter.getString(R.string.file_name_empty), ShadowToast.getTextOfLatestToast())
        File(Config.PATH).mkdirs()
        // A file already under that name makes the save dialog report the name as taken.
        val taken = File(Config.PATH, "taken.mp4")
        taken.writeText("x")
        fillName(dialog, "taken")
        assertEquals(cutter.getString(R.string.file_name_exist), ShadowToast.getTextOfLatestToast())
        assertTrue(dialog.isShowing)
        // Two seconds later the cutter is still open and the existing file is unchanged, so a
        // refused name writes nothing.
        TestSupport.idle(2000)
        assertFalse(cutter.isFinishing)
        assertEquals("x", taken.readText())
    }
}
