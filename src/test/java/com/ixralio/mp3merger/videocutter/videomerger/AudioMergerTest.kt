package com.ixralio.mp3merger.videocutter.videomerger

import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.ixralio.mp3merger.videocutter.videomerger.TestSupport.durationMs
import com.ixralio.mp3merger.videocutter.videomerger.TestSupport.home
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AudioMergerTest {

    private lateinit var songs: List<File>
    private lateinit var activity: MainActivity
    private lateinit var merger: View
    private lateinit var list: RecyclerView

    @Before
    fun setUp() {
        TestSupport.device { songs = listOf(mp3(it, "alpha", 2), mp3(it, "bravo", 3, 660), mp3(it, "charlie", 1, 880)) }
        activity = home().get()
        tap(activity.findViewById(R.id.imMusicMagner))
        merger = (top(activity) as AudioMergerScreen).requireView()
        list = activity.findViewById(R.id.lvAudioSelect)
        waitUntil { list.adapter!!.itemCount == 3 }
    }

    @Suppress("UNCHECKED_CAST")
    private fun items(list: RecyclerView) = (list.adapter as BaseRecyclerAdapter<Audios, *>).list

    private fun titles(list: RecyclerView) = items(list).map { it.title }

    private fun page() = merger.findViewById<ViewPager>(R.id.viewpagerAudioMerger).currentItem

    @Test
    fun mergesTwoChosenSongsIntoOneFileInTheStudio() {
        tapRow(list, 0)
        tapRow(list, 2)
        assertEquals(listOf(true, false, true), items(list).map { it.isSelect })
        tap(activity.findViewById(R.id.imSuccessAudicSelect))
        assertEquals(1, page())
        assertEquals(listOf("alpha", "charlie"), titles(activity.findViewById(R.id.lvAudioConfirm)))

        tap(merger.findViewById(R.id.imSearchToolbar1))
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.edtFileName).setText("joined")
        tap(dialog.findViewById(R.id.tvOk))
        waitUntil(60) { top(activity) is StudioScreen }

        val joined = File(Config.PATH, "joined.mp3")
        assertEquals((durationMs(songs[0]) + durationMs(songs[2])).toDouble(), durationMs(joined).toDouble(), 150.0)
        assertEquals(activity.getString(R.string.save_audio), ShadowToast.getTextOfLatestToast())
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
        tapRow(strip, 0)
        assertEquals(listOf("bravo"), titles(strip))
        assertEquals(listOf(false, true, false), items(list).map { it.isSelect })

        tap(activity.findViewById(R.id.imSuccessAudicSelect))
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
        assertEquals(listOf("bravo"), titles(list))
        search.setText("")
        assertEquals(listOf("alpha", "bravo", "charlie"), titles(list))
    }
}
