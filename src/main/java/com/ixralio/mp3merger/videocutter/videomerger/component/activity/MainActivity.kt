/*
 * Home screen that routes each tool button through an interstitial ad and then stacks the matching
 * screen fragment in the fragment container. The companion flags are shared, process-wide state
 * that onBackPressed reads to decide where a back press goes. When a sub-screen is showing, the
 * press is forwarded to it as an EventBus string. When none is showing, a rating dialog may appear
 * before the activity closes. String events "save video" and "save audio" arriving on the bus open
 * the studio screen.
 */
package com.ixralio.mp3merger.videocutter.videomerger.component.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import com.ixralio.mp3merger.videocutter.videomerger.R
import com.ixralio.mp3merger.videocutter.videomerger.ad.InterstitialUtils
import com.ixralio.mp3merger.videocutter.videomerger.dialog.DialogRate
import com.ixralio.mp3merger.videocutter.videomerger.screen.AudioCutterScreen
import com.ixralio.mp3merger.videocutter.videomerger.screen.AudioMergerScreen
import com.ixralio.mp3merger.videocutter.videomerger.screen.StudioScreen
import com.ixralio.mp3merger.videocutter.videomerger.screen.VideoCutterScreen
import com.ixralio.mp3merger.videocutter.videomerger.screen.VideoMergerScreen
import com.ixralio.mp3merger.videocutter.videomerger.untils.Config
import com.ixralio.mp3merger.videocutter.videomerger.untils.Toolbox

import java.io.File
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

@Suppress("DEPRECATION")
class MainActivity : AppCompatActivity(), View.OnClickListener {

    /**
     * This class only clears the merger flags and reads all of them. The back routing depends on
     * them matching the screen that is actually on top.
     */
    companion object {
        var FRM_AUDIO_CUT_SHOW: Boolean = false
        var FRM_AUDIO_MER_SHOW: Boolean = false

        var FRM_VIDEO_CUT_SHOW: Boolean = false
        var FRM_VIDEO_MER_SHOW: Boolean = false
        var FRM_STUDIO_SHOW: Boolean = false

        /**
         * Set to true on both save events, and never read in this class.
         */
        var SHOW_ADS = false

        val MY_PERMISSIONS_REQUEST_STORAGE = 1
    }

    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        initControl()

        // The registration pairs with the unregister in onDestroy. Without that pair, the bus
        // would keep posting to a destroyed activity.
        EventBus.getDefault().register(this)

        // Must run before any tap, because onClick calls showAds on the same instance.
        InterstitialUtils.getInstance()!!.init(this)
    }

    private fun initControl() {
        findViewById<ImageView>(R.id.imMusicCutter).setOnClickListener(this)
        findViewById<ImageView>(R.id.imMusicMagner).setOnClickListener(this)
        findViewById<ImageView>(R.id.imVideoCutter).setOnClickListener(this)
        findViewById<ImageView>(R.id.imVideoMagner).setOnClickListener(this)
        findViewById<ImageView>(R.id.imStudio).setOnClickListener(this)
        findViewById<ImageView>(R.id.imRate).setOnClickListener(this)
    }

    /**
     * Receives every String posted on the default bus, including the "click back …" strings this
     * activity posts itself. No branch matches those, so they are ignored here.
     */
    @Subscribe
    fun callBack(callBack: String) {
        when (callBack) {
            "save video" -> {
                SHOW_ADS = true
                addFrm(StudioScreen("save video"))
            }
            "save audio" -> {
                SHOW_ADS = true
                addFrm(StudioScreen("save audio"))
            }
        }
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    /**
     * mkdirs also creates any missing parent directories, and its result is not checked.
     */
    fun creatFolderParent() {
        val fileParent = File(Config.PATH)
        if (!fileParent.exists()) {
            fileParent.mkdirs()
        }

        val fileParentx = File(Config.PATH1)
        if (!fileParentx.exists()) {
            fileParentx.mkdirs()
        }
    }

    /**
     * Guards onClick, so a second tap within 500 ms is dropped before it can request another ad.
     */
    var isClick = false

    override fun onClick(view: View) {
        if (isClick) {
            return
        } else {
            isClick = true
        }

        // Navigation happens only inside closeAd, so nothing opens unless InterstitialUtils calls
        // back.
        InterstitialUtils.getInstance()!!.showAds(object : InterstitialUtils.AdListener {
            override fun closeAd() {
                when (view.id) {
                    R.id.imMusicCutter -> {
                        // Clears the merger flags so that back from a cutter screen is not
                        // forwarded to a merger screen.
                        FRM_AUDIO_MER_SHOW = false
                        FRM_VIDEO_MER_SHOW = false
                        addFrm(AudioCutterScreen())
                    }
                    R.id.imVideoCutter -> {
                        FRM_AUDIO_MER_SHOW = false
                        FRM_VIDEO_MER_SHOW = false
                        addFrm(VideoCutterScreen())
                    }
                    R.id.imMusicMagner -> {
                        addFrm(AudioMergerScreen())
                    }
                    R.id.imVideoMagner -> {
                        addFrm(VideoMergerScreen())
                    }
                    R.id.imRate -> {
                        val appPackageName = packageName
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appPackageName")))
                    }
                    R.id.imStudio -> {
                        addFrm(StudioScreen("save audio"))
                    }
                }
            }
        })

        // Ignore further taps for a short moment to avoid double clicks
        Handler().postDelayed({ isClick = false }, 500)
    }

    /**
     * The tag is the fragment's class name. If an entry with that tag is already on the back
     * stack, popBackStackImmediate pops everything above it and returns true, and the new instance
     * is discarded. For example, StudioScreen("save video") with a studio already stacked just
     * shows the old studio with its original argument.
     */
    fun addFrm(fragment: Fragment) {
        val tag = fragment.javaClass.name
        val fragmentManager = supportFragmentManager
        if (!fragmentManager.popBackStackImmediate(tag, 0)) {
            val mTransaction = fragmentManager.beginTransaction()
            mTransaction.add(R.id.fragment, fragment)
            mTransaction.addToBackStack(tag)
            mTransaction.commit()
        }
    }

    fun popbackStack() {
        supportFragmentManager.popBackStack()
    }

    /**
     * Returns true when no date is saved or the saved date is today or earlier. A date saved one
     * month ahead compares as positive, which gives false until that day arrives. A date that
     * cannot be parsed also gives false.
     */
    fun checkDateRate(): Boolean {
        val d = Toolbox.getSetting(this, "date rate")
        if (d == "" || d == null) {
            return true
        } else {
            var status = 0
            var resultDate: Date
            try {
                resultDate = SimpleDateFormat("dd/MM/yyyy").parse(d)
                val calendar = Calendar.getInstance()
                val dateFormat = SimpleDateFormat("dd/MM/yyyy")
                val date = dateFormat.format(calendar.time)
                // Formatting today's date and parsing it back drops the time of day, so a saved
                // date equal to today compares as 0 rather than as earlier.
                val calDate = SimpleDateFormat("dd/MM/yyyy").parse(date)

                status = resultDate.compareTo(calDate)

            } catch (e: ParseException) {
                return false
            }

            if (status <= 0) {
                return true
            } else {
                return false
            }
        }
    }

    override fun onBackPressed() {
        // Open sub-screens handle the back press themselves via EventBus
        if (FRM_STUDIO_SHOW) {
            EventBus.getDefault().post("click back studio")
        } else if (MainActivity.FRM_VIDEO_MER_SHOW) {
            EventBus.getDefault().post("click back video merger")
        } else if (MainActivity.FRM_AUDIO_MER_SHOW) {
            EventBus.getDefault().post("click back audio merger")
        } else {
            // Only on the bare home screen, since back from a cutter screen falls through to the
            // normal back-stack pop.
            if (!MainActivity.FRM_AUDIO_CUT_SHOW && !MainActivity.FRM_VIDEO_CUT_SHOW) {
                val dialogRate = DialogRate.newInstance(this, object : DialogRate.OnResult {
                    override fun rateMe() {
                        val calendar = Calendar.getInstance()
                        // Pushes the next prompt one month ahead, and checkDateRate then returns
                        // false until that day.
                        calendar.add(Calendar.MONTH, 1)
                        val dateFormat = SimpleDateFormat("dd/MM/yyyy")
                        val date = dateFormat.format(calendar.time)
                        Toolbox.saveSettings(this@MainActivity, "date rate", date)
                        val appPackageName = packageName
                        startActivity(
                            Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=$appPackageName")
                            )
                        )
                    }

                    override fun noThs() {
                        // Waits 300 ms before saving the date and finishing, so the dialog can
                        // close first.
                        Handler().postDelayed({
                            val calendar = Calendar.getInstance()
                            calendar.add(Calendar.MONTH, 1)
                            val dateFormat = SimpleDateFormat("dd/MM/yyyy")
                            val date = dateFormat.format(calendar.time)
                            Toolbox.saveSettings(this@MainActivity, "date rate", date)
                            finish()
                        }, 300)
                    }

                    // Does not save a date, so the dialog appears again on the next back press
                    // from home.
                    override fun remind() {
                        Handler().postDelayed({ finish() }, 300)
                    }
                })
                // The early return keeps the activity open while the dialog decides. When the
                // prompt is not due, the press falls through to super.
                if (checkDateRate()) {
                    dialogRate.show()
                    return
                }
            }
            // Pops the top fragment if the back stack has one, and otherwise finishes the
            // activity.
            super.onBackPressed()
        }
    }
}
