package com.ixralio.mp3merger.videocutter.videomerger

import com.ixralio.mp3merger.videocutter.videomerger.TestSupport.home
import com.ixralio.mp3merger.videocutter.videomerger.TestSupport.tap
import com.ixralio.mp3merger.videocutter.videomerger.TestSupport.top
import com.ixralio.mp3merger.videocutter.videomerger.screen.AudioCutterScreen
import com.ixralio.mp3merger.videocutter.videomerger.screen.AudioMergerScreen
import com.ixralio.mp3merger.videocutter.videomerger.screen.StudioScreen
import com.ixralio.mp3merger.videocutter.videomerger.screen.VideoCutterScreen
import com.ixralio.mp3merger.videocutter.videomerger.screen.VideoMergerScreen
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeTest {

    @Before
    fun setUp() {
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
        for ((id, screen) in tools) {
            tap(activity.findViewById(id))
            assertTrue(screen.simpleName, screen.isInstance(top(activity)))
            activity.onBackPressed()
            TestSupport.idle()
        }
    }
}
