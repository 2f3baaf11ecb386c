package com.ixralio.mp3merger.videocutter.videomerger

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.ixralio.mp3merger.videocutter.videomerger.component.activity.MainActivity
import com.ixralio.mp3merger.videocutter.videomerger.screen.studio.StudioVideoScreen
import device.Device
import org.greenrobot.eventbus.EventBus
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.nio.file.Files
import java.time.Duration

/** Media made with ffmpeg, the home screen, and the waits and taps that the tests share. */
object TestSupport {

    fun mp3(dir: File, name: String, seconds: Int, frequency: Int = 440): File =
        ffmpeg(File(dir, "$name.mp3"), "-f", "lavfi", "-i", "sine=frequency=$frequency:duration=$seconds", "-b:a", "128k")

    fun mp4(dir: File, name: String, seconds: Int): File =
        ffmpeg(File(dir, "$name.mp4"), "-f", "lavfi", "-i", "testsrc=duration=$seconds:size=160x120:rate=10",
            "-c:v", "mpeg4", "-g", "10", "-pix_fmt", "yuv420p")

    private fun ffmpeg(out: File, vararg args: String): File {
        val process = ProcessBuilder(listOf("ffmpeg", "-v", "error", "-y") + args + out.path)
            .redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText()
        check(process.waitFor() == 0) { output }
        return out
    }

    /**
     * Copies the files made by [make] onto the device's storage and sets the device up. The app's static
     * state (the event bus, MainActivity's screen flags) lives on from the test before, so it starts anew here.
     */
    fun device(make: (File) -> Unit = {}) {
        ReflectionHelpers.setStaticField(EventBus::class.java, "defaultInstance", null)
        MainActivity.FRM_AUDIO_CUT_SHOW = false
        MainActivity.FRM_AUDIO_MER_SHOW = false
        MainActivity.FRM_VIDEO_CUT_SHOW = false
        MainActivity.FRM_VIDEO_MER_SHOW = false
        MainActivity.FRM_STUDIO_SHOW = false
        StudioVideoScreen.listVideo = mutableListOf()
        ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
        val folder = Files.createTempDirectory("media").toFile()
        make(folder)
        Device.setUp(folder)
    }

    fun home(): ActivityController<MainActivity> {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        return controller
    }

    /** Runs what is due on the main thread, letting the clock move by [ms]. */
    fun idle(ms: Long = 100) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    }

    /** Lets background work (ffmpeg, AsyncTasks) run until [condition] holds. */
    fun waitUntil(seconds: Int = 30, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
            idle(20)
        }
    }

    /** A user's tap: the click, then the 600 ms after it (MainActivity ignores taps for 500 ms). */
    fun tap(view: View) {
        check(view.performClick())
        idle(600)
    }

    fun top(activity: MainActivity): Fragment? = activity.supportFragmentManager.fragments.lastOrNull()

    /** Touches [view] down at [fromX] and up at [toX], its own pixels. */
    fun drag(view: View, fromX: Float, toX: Float) {
        val time = SystemClock.uptimeMillis()
        val y = view.height / 2f
        for ((action, x) in listOf(MotionEvent.ACTION_DOWN to fromX, MotionEvent.ACTION_MOVE to toX, MotionEvent.ACTION_UP to toX)) {
            val event = MotionEvent.obtain(time, time, action, x, y, 0)
            view.dispatchTouchEvent(event)
            event.recycle()
        }
        idle()
    }

    /** Taps row [position] of a list, as a finger does. */
    fun tapRow(list: RecyclerView, position: Int) {
        waitUntil { list.findViewHolderForAdapterPosition(position) != null }
        val row = list.findViewHolderForAdapterPosition(position)!!.itemView
        val x = row.left + row.width / 2f
        val y = row.top + row.height / 2f
        val time = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            val event = MotionEvent.obtain(time, time, action, x, y, 0)
            list.dispatchTouchEvent(event)
            event.recycle()
        }
        idle()
    }

    fun durationMs(file: File): Long = Device.ffprobeDurationMs(file)
}
