/*
 * Robolectric tests that open the audio cutter from the home screen, move its markers by dragging
 * on the waveform, and check what saving, playing and refusing do. Each test gets a device with
 * one mp3 from TestSupport and opens the cutter through openCutter. Dragged pixels become seconds
 * the same way the fragment converts them, so expected durations match the markers. Saves go
 * through the save dialog and finishSave, and tearDown destroys whichever activities are still
 * alive.
 */
package com.ixralio.mp3merger.videocutter.videomerger

import android.app.Dialog
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.provider.MediaStore
import android.widget.EditText
import android.widget.Spinner
import com.ixralio.mp3merger.videocutter.videomerger.TestSupport.durationMs
import com.ixralio.mp3merger.videocutter.videomerger.TestSupport.home
import com.ixralio.mp3merger.videocutter.videomerger.TestSupport.tap
import com.ixralio.mp3merger.videocutter.videomerger.TestSupport.top
import com.ixralio.mp3merger.videocutter.videomerger.TestSupport.waitUntil
import com.ixralio.mp3merger.videocutter.videomerger.adapter.ListStudioAudioAdapter
import com.ixralio.mp3merger.videocutter.videomerger.component.activity.MainActivity
import com.ixralio.mp3merger.videocutter.videomerger.component.activity.MainAudioCutter
import com.ixralio.mp3merger.videocutter.videomerger.dialog.DialogSave
import com.ixralio.mp3merger.videocutter.videomerger.screen.CustomWaveformScreen
import com.ixralio.mp3merger.videocutter.videomerger.screen.StudioScreen
import com.ixralio.mp3merger.videocutter.videomerger.screen.studio.StudioAudioScreen
import com.ixralio.mp3merger.videocutter.videomerger.untils.Config
import com.ixralio.mp3merger.videocutter.videomerger.widget.CRecyclerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
class AudioCutterTest {

    private lateinit var home: ActivityController<MainActivity>
    private lateinit var cutter: ActivityController<MainAudioCutter>
    private lateinit var source: File

    @Before
    fun setUp() {
        TestSupport.device { source = TestSupport.mp3(it, "song", 10) }
    }

    @After
    fun tearDown() {
        // finishSave may already have destroyed the cutter, so it is torn down here only while
        // still alive.
        if (this::cutter.isInitialized && !cutter.get().isDestroyed) cutter.pause().stop().destroy()
        if (this::home.isInitialized) home.pause().stop().destroy()
    }

    /** home > music cutter > tap the mp3 > the cutter, its waveform loaded and laid out. */
    private fun openCutter(): CustomWaveformScreen {
        home = home()
        tap(home.get().findViewById(R.id.imMusicCutter))
        TestSupport.tapRow(top(home.get())!!.requireView().findViewById<CRecyclerView>(R.id.lvAudioCutter), 0)
        // The cutter is built from the intent the home activity started, because Robolectric does
        // not launch started activities by itself.
        cutter = Robolectric.buildActivity(MainAudioCutter::class.java, shadowOf(home.get()).nextStartedActivity).setup()
        val wave = cutter.get().supportFragmentManager.findFragmentById(R.id.container) as CustomWaveformScreen
        // mMaxPos turns positive only after the file is decoded and fitted to the laid-out width.
        // Drags made before this would be ignored.
        waitUntil { wave.mSoundFile != null && wave.mMaxPos > 0 }
        return wave
    }

    /** Drags a marker of the waveform from pixel [from] to pixel [to]; returns [to] in seconds. */
    private fun drag(wave: CustomWaveformScreen, from: Int, to: Int): Double {
        TestSupport.drag(wave.mWaveformView, from.toFloat(), to.toFloat())
        // This is the same mapping as posToSeconds: with mMaxPos 399 and a 10000 ms file, pixel 80
        // is about 2.005 s.
        return to * durationMs(source) / 1000.0 / wave.mMaxPos
    }

    private fun save(): Dialog {
        tap(cutter.get().findViewById(R.id.imSaveToolbar2))
        return ShadowDialog.getLatestDialog()
    }

    private fun ok(dialog: Dialog, name: String, setAs: Int = 0) {
        dialog.findViewById<EditText>(R.id.edtFileName).setText(name)
        dialog.findViewById<Spinner>(R.id.spnSaveDo).setSelection(setAs)
        tap(dialog.findViewById(R.id.tvOk))
    }

    /** Waits for the saved toast and the cutter's finish, then closes it as a device would. */
    private fun finishSave() {
        // A save ends by finishing the cutter, so the test waits for that before it checks the
        // toast.
        waitUntil(60) { cutter.get().isFinishing }
        assertEquals(cutter.get().getString(R.string.save_audio), ShadowToast.getTextOfLatestToast())
        cutter.pause().stop().destroy()
        TestSupport.idle()
    }

    @Test
    fun theWaveformKeepsItsFileWhenTheCutterIsRebuilt() {
        openCutter()
        cutter.recreate()
        val waves = cutter.get().supportFragmentManager.fragments.filterIsInstance<CustomWaveformScreen>()
        // A rebuilt cutter may hold more than one waveform fragment. All of them must name the
        // activity's audio file, and each must load it.
        assertEquals(listOf(cutter.get().audio!!.data), waves.map { it.getFileName() }.distinct())
        waitUntil { waves.all { it.mSoundFile != null } }
    }

    @Test
    fun cutSavesTheSelectionIntoTheStudio() {
        val wave = openCutter()
        tap(wave.requireView().findViewById(R.id.imCut))
        // Pixel 0 grabs the start marker and mMaxPos grabs the end marker, because each marker is
        // nearest to its own edge.
        val start = drag(wave, 0, 80)
        val end = drag(wave, wave.mMaxPos, 240)
        // Spinner entry 1 is the choice that, per the checks below, makes the saved file the
        // default ringtone.
        ok(save(), "cut1", 1)
        finishSave()

        val saved = File(Config.PATH, "cut1.mp3")
        // The output must last as long as the selection, within 30 ms.
        assertEquals((end - start) * 1000, durationMs(saved).toDouble(), 30.0)
        val ringtone = RingtoneManager.getActualDefaultRingtoneUri(home.get(), RingtoneManager.TYPE_RINGTONE)
        home.get().contentResolver.query(ringtone!!, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)!!.use {
            assertTrue(it.moveToFirst())
            assertEquals(saved.path, it.getString(0))
        }
        val studio = top(home.get()) as StudioScreen
        val audios = studio.childFragmentManager.fragments.filterIsInstance<StudioAudioScreen>().first()
        val list = audios.requireView().findViewById<CRecyclerView>(R.id.lvFiles)
        waitUntil { (list.adapter as ListStudioAudioAdapter).list.any { it.title == "cut1" } }
    }

    @Test
    fun deleteSavesTheRestAndRemovesTheParts() {
        val wave = openCutter()
        val start = drag(wave, 0, 80)
        val end = drag(wave, wave.mMaxPos, 240)
        tap(wave.requireView().findViewById(R.id.imDelete))
        ok(save(), "del1")
        finishSave()

        val whole = durationMs(source)
        // Deleting keeps everything outside the selection, so the result lasts the whole file
        // minus the selection. part1 and part2 in Config.PATH1 must be gone afterwards.
        assertEquals(whole - (end - start) * 1000, durationMs(File(Config.PATH, "del1.mp3")).toDouble(), 30.0)
        assertFalse(File(Config.PATH1, "part1.mp3").exists())
        assertFalse(File(Config.PATH1, "part2.mp3").exists())
    }

    @Test
    fun playAndPreviewDriveThePlayers() {
        val wave = openCutter()
        val start = drag(wave, 0, 80) * 1000
        val end = drag(wave, wave.mMaxPos, 240) * 1000
        val view = wave.requireView()
        tap(view.findViewById(R.id.imPlay))
        assertTrue(wave.mPlayer.isPlaying)
        // Play starts at the start marker, so the position lies within the selection.
        assertTrue(wave.mPlayer.currentPosition.toDouble() in start..end)
        tap(view.findViewById(R.id.imPlay))
        assertFalse(wave.mPlayer.isPlaying)
        // The third tap starts the source again, so the preview below has a player to pause.
        tap(view.findViewById(R.id.imPlay))
        // the preview plays the result and pauses the source
        tap(view.findViewById(R.id.imPreviewPlay))
        // The preview player is a private field of CustomWaveformScreen, so it is read by
        // reflection.
        val preview = CustomWaveformScreen::class.java.getDeclaredField("mediaPlayer")
            .apply { isAccessible = true }.get(wave) as MediaPlayer
        assertTrue(preview.isPlaying)
        assertFalse(wave.mPlayer.isPlaying)
        assertTrue(preview.currentPosition.toDouble() in start..end)
        tap(view.findViewById(R.id.imPreviewPlay))
        assertFalse(preview.isPlaying)
        // restart: the source again from the start marker
        tap(view.findViewById(R.id.imStop))
        assertTrue(wave.mPlayer.isPlaying)
        assertTrue(wave.mPlayer.currentPosition.toDouble() in start..start + 1000)
    }

    @Test
    fun refusals() {
        val wave = openCutter()
        val activity = cutter.get()
        fun refused(message: Int) {
            val dialog = save()
            assertFalse(dialog is DialogSave)
            assertEquals(activity.getString(message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
            ShadowAlertDialog.getLatestAlertDialog().dismiss()
        }
        // start = end
        drag(wave, wave.mMaxPos, 0)
        refused(R.string.can_not_save)
        // delete mode: a selection from the file's start, then one to its end
        tap(wave.requireView().findViewById(R.id.imDelete))
        // Both markers now sit at 0, so the tie goes to the end marker. This gives 0..240, a
        // selection starting at the file's start.
        drag(wave, 0, 240)
        refused(R.string.can_not_save_delete)
        // Start 0 is now nearest to pixel 0, so this drag moves the start to 80. The next drag
        // puts the end at mMaxPos, a selection reaching the file's end.
        drag(wave, 0, 80)
        drag(wave, 240, wave.mMaxPos)
        refused(R.string.can_not_save_delete)

        // DialogSave: an empty name, then one already saved
        File(Config.PATH, "taken.mp3").writeText("")
        tap(wave.requireView().findViewById(R.id.imCut))
        val dialog = save() as DialogSave
        ok(dialog, "")
        assertEquals(activity.getString(R.string.file_name_empty), ShadowToast.getTextOfLatestToast())
        ok(dialog, "taken")
        assertEquals(activity.getString(R.string.file_name_exist), ShadowToast.getTextOfLatestToast())
        // A refused name keeps the dialog open, and nothing besides taken.mp3 is written to
        // Config.PATH.
        assertTrue(dialog.isShowing)
        assertEquals(listOf("taken.mp3"), File(Config.PATH).list()!!.toList())
    }
}
