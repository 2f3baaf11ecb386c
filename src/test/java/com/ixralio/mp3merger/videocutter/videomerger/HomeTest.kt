/*
 * Robolectric tests of MainActivity's home screen and its back button. Each tool button pushes its
 * screen as the top fragment, and back pops it again. Both the rate button and the DialogRate
 * shown on back start an ACTION_VIEW intent for the store uri. The "date rate" setting decides
 * whether back asks for a rating or finishes at once, and the "save video" and "save audio"
 * EventBus posts open the studio on its video or audio page. Every test starts from home(), which
 * builds and idles the activity, and taps go through TestSupport.tap, which waits 600 ms after
 * each click.
 */
package com.ixralio.mp3merger.videocutter.videomerger

import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.viewpager.widget.ViewPager
import com.ixralio.mp3merger.videocutter.videomerger.TestSupport.home
import com.ixralio.mp3merger.videocutter.videomerger.TestSupport.idle
import com.ixralio.mp3merger.videocutter.videomerger.TestSupport.tap
import com.ixralio.mp3merger.videocutter.videomerger.TestSupport.top
import com.ixralio.mp3merger.videocutter.videomerger.component.activity.MainActivity
import com.ixralio.mp3merger.videocutter.videomerger.dialog.DialogRate
import com.ixralio.mp3merger.videocutter.videomerger.screen.AudioCutterScreen
import com.ixralio.mp3merger.videocutter.videomerger.screen.AudioMergerScreen
import com.ixralio.mp3merger.videocutter.videomerger.screen.StudioScreen
import com.ixralio.mp3merger.videocutter.videomerger.screen.VideoCutterScreen
import com.ixralio.mp3merger.videocutter.videomerger.screen.VideoMergerScreen
import com.ixralio.mp3merger.videocutter.videomerger.untils.Toolbox
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.text.SimpleDateFormat
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class HomeTest {

    /**
     * The store page that assertStore expects as the data of every rating intent.
     */
    private val store = Uri.parse("market://details?id=com.ixralio.mp3merger.videocutter.videomerger")

    @Before
    fun setUp() {
        // Static state such as the EventBus instance and the screen flags outlives each test, so
        // it is reset here; the device also gets one 3-second mp3 so the media screens have
        // something to list.
        TestSupport.device { TestSupport.mp3(it, "song", 3) }
    }

    @Test
    fun eachToolOpensItsScreen() {
        val activity = home().get()
        val tools = listOf(
            R.id.imMusicCutter to AudioCutterScreen::class.java,
            R.id.imMusicMagner to AudioMergerScreen::class.java,
            R.id.imVideoCutter to VideoCutterScreen::class.java,
            R.id.imVideoMagner to VideoMergerScreen::class.java,
            R.id.imStudio to StudioScreen::class.java
        )
        // Each pass ends with no fragment on top, so every tool is tapped from a bare home screen.
        for ((id, screen) in tools) {
            tap(activity.findViewById(id))
            assertTrue(screen.simpleName, screen.isInstance(top(activity)))
            activity.onBackPressed()
            idle()
            // On an open screen, back only pops that screen; no rate dialog shows and the activity
            // keeps running.
            assertNull(top(activity))
        }
    }

    @Test
    fun rateOpensTheStoreAndTheDialogWaitsAMonth() {
        val activity = home().get()
        tap(activity.findViewById(R.id.imRate))
        assertStore(activity)

        // With no screen open and no date stored, back shows DialogRate instead of finishing.
        activity.onBackPressed()
        val dialog = ShadowDialog.getLatestDialog() as DialogRate
        dialog.findViewById<View>(R.id.tvRateNow).performClick()
        idle()
        assertStore(activity)
        val month = Calendar.getInstance()
        month.add(Calendar.MONTH, 1)
        // The stored date is today's calendar date moved on one month, in dd/MM/yyyy, and it is
        // computed here at assertion time.
        assertEquals(SimpleDateFormat("dd/MM/yyyy").format(month.time), Toolbox.getSetting(activity, "date rate"))
        assertFalse(activity.isFinishing)

        // the saved date lies ahead: back closes the app at once
        ShadowDialog.reset()
        activity.onBackPressed()
        assertNull(ShadowDialog.getLatestDialog())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun noThanksSavesTheDateAndRemindDoesNot() {
        val remind = home().get()
        remind.onBackPressed()
        (ShadowDialog.getLatestDialog() as DialogRate).findViewById<View>(R.id.tvRemind).performClick()
        // The click is given 400 ms of main-looper time before isFinishing is checked.
        idle(400)
        assertTrue(remind.isFinishing)
        // "Remind" stores no date, so checkDateRate stays true and the dialog will be asked for
        // again.
        assertEquals("", Toolbox.getSetting(remind, "date rate"))
        assertTrue(remind.checkDateRate())

        val noThanks = home().get()
        noThanks.onBackPressed()
        (ShadowDialog.getLatestDialog() as DialogRate).findViewById<View>(R.id.tvNoThs).performClick()
        idle(400)
        assertTrue(noThanks.isFinishing)
        // "No thanks" stores a date, so checkDateRate turns false, and no store intent is started.
        assertFalse(noThanks.checkDateRate())
        assertNull(shadowOf(noThanks).nextStartedActivity)
    }

    @Test
    fun backGoesThroughTheOpenScreenAndSavesOpenTheStudio() {
        val activity = home().get()
        // After back from each of these screens, the home screen must neither show DialogRate nor
        // finish.
        for (tool in listOf(R.id.imMusicCutter, R.id.imMusicMagner, R.id.imVideoMagner, R.id.imStudio)) {
            tap(activity.findViewById(tool))
            activity.onBackPressed()
            idle()
            assertNull(top(activity))
            // The `is` check is false both when no dialog exists and when some other dialog is the
            // latest.
            assertFalse(ShadowDialog.getLatestDialog() is DialogRate)
            assertFalse(activity.isFinishing)
        }

        // The post arrives while no screen is open, and the studio must come up on its video page.
        EventBus.getDefault().post("save video")
        idle()
        assertEquals(1, studioPage(activity))
        activity.onBackPressed()
        idle()
        EventBus.getDefault().post("save audio")
        idle()
        assertEquals(0, studioPage(activity))
    }

    /**
     * The cast fails unless the StudioScreen is the top fragment; page 1 is the video list and
     * page 0 is the audio list.
     */
    private fun studioPage(activity: MainActivity): Int {
        val studio = top(activity) as StudioScreen
        return studio.requireView().findViewById<ViewPager>(R.id.viewpagerStudio).currentItem
    }

    private fun assertStore(activity: MainActivity) {
        // nextStartedActivity removes the intent it returns, so two calls in one test check two
        // separate starts.
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(store, intent.data)
    }
}
