/*
 * Carries out a click on one of the studio screen's toolbar or tab views and acts as the ad
 * listener. InterstitialUtils.showAds calls closeAd at once, so the action follows the click
 * directly. Each instance is built for one clicked view, and closeAd switches on that view's id.
 * It reaches into StudioScreen for its view tree, its studioAudioScreen and studioVideoScreen
 * pages, and helpers such as setViewbtn, longItemClick and back. The pager's current page decides
 * which screen an action targets: page 0 is audio and page 1 is video.
 */
package com.ixralio.mp3merger.videocutter.videomerger.screen

import android.app.AlertDialog
import android.view.View
import android.widget.EditText
import android.widget.ImageView

import com.ixralio.mp3merger.videocutter.videomerger.R
import com.ixralio.mp3merger.videocutter.videomerger.ad.InterstitialUtils
import com.ixralio.mp3merger.videocutter.videomerger.untils.Toolbox
import com.ixralio.mp3merger.videocutter.videomerger.widget.NonSwipeableViewPager

internal class StudioClickAction(
    val studioScreen: StudioScreen,
    private val view: View
) : InterstitialUtils.AdListener {

    // Performs the action of the clicked view once the interstitial ad has been closed.
    override fun closeAd() {
        when (view.id) {
            // This asks before deleting. The positive button carries the cancel text and only
            // dismisses. The negative button carries the ok text and runs
            // StudioDeleteConfirmListener, which deletes on the page shown at that moment.
            R.id.imDeleteToolbar1 -> AlertDialog.Builder(
                studioScreen.activity
            ).setTitle(studioScreen.getString(R.string.app_name))
                .setMessage(studioScreen.getString(R.string.delete_files_select))
                .setPositiveButton(
                    studioScreen.getString(R.string.cancel), StudioDeleteCancelListener
                )
                .setNegativeButton(
                    studioScreen.getString(R.string.ok), StudioDeleteConfirmListener(this)
                ).show()
            // This toggles search. A shown field is cleared and hidden, and the title, the search
            // icon and a hidden keyboard return. A hidden field is shown with the close icon, then
            // focused and given the keyboard.
            R.id.imSearchToolbar1 -> if (studioScreen.requireView().findViewById<View>(R.id.edtSearchToolbar1).isShown) {
                studioScreen.requireView().findViewById<EditText>(R.id.edtSearchToolbar1).setText("")
                studioScreen.requireView().findViewById<View>(R.id.edtSearchToolbar1).visibility =
                    View.GONE
                studioScreen.requireView().findViewById<View>(R.id.tvTitleToolbar1).visibility =
                    View.VISIBLE
                studioScreen.requireView().findViewById<ImageView>(R.id.imSearchToolbar1).setImageDrawable(
                    studioScreen.resources.getDrawable(R.drawable.ic_search)
                )
                Toolbox.hideSoftKeyboard(
                    studioScreen.activity!!,
                    studioScreen.requireView().findViewById<View>(R.id.edtSearchToolbar1)
                )
            } else {
                studioScreen.requireView().findViewById<View>(R.id.edtSearchToolbar1).visibility =
                    View.VISIBLE
                studioScreen.requireView().findViewById<View>(R.id.tvTitleToolbar1).visibility =
                    View.GONE
                studioScreen.requireView().findViewById<ImageView>(R.id.imSearchToolbar1).setImageDrawable(
                    studioScreen.resources.getDrawable(R.drawable.ic_close)
                )
                studioScreen.requireView().findViewById<EditText>(R.id.edtSearchToolbar1).requestFocus()
                Toolbox.showSoftKeybroad(studioScreen.activity!!)
            }
            // This passes -1 to selectItem on the screen of the page in view.
            R.id.imSelectAllToolbar1 -> if (studioScreen.requireView().findViewById<NonSwipeableViewPager>(R.id.viewpagerStudio).currentItem == 0) {
                studioScreen.studioAudioScreen!!.selectItem(-1)
            } else {
                studioScreen.studioVideoScreen!!.selectItem(-1)
            }
            // This acts only when another page is showing. It switches to page 0, marks the tapped
            // tab, resets the video screen and calls longItemClick(false). It then closes search
            // as above, so no filter carries across pages.
            R.id.tvAudio -> if (studioScreen.requireView().findViewById<NonSwipeableViewPager>(R.id.viewpagerStudio).currentItem != 0) {
                studioScreen.requireView().findViewById<NonSwipeableViewPager>(R.id.viewpagerStudio).currentItem = 0
                studioScreen.setViewbtn(view)
                studioScreen.studioVideoScreen!!.resetData()
                studioScreen.longItemClick(false)
                studioScreen.requireView().findViewById<EditText>(R.id.edtSearchToolbar1).setText("")
                studioScreen.requireView().findViewById<View>(R.id.edtSearchToolbar1).visibility =
                    View.GONE
                studioScreen.requireView().findViewById<View>(R.id.tvTitleToolbar1).visibility =
                    View.VISIBLE
                studioScreen.requireView().findViewById<ImageView>(R.id.imSearchToolbar1).setImageDrawable(
                    studioScreen.resources.getDrawable(R.drawable.ic_search)
                )
                Toolbox.hideSoftKeyboard(
                    studioScreen.activity!!,
                    studioScreen.requireView().findViewById<View>(R.id.edtSearchToolbar1)
                )
            }
            // This mirrors the audio tab for page 1, except that audio playback is finished before
            // the pager moves and the audio screen is then reset.
            R.id.tvVideo -> if (studioScreen.requireView().findViewById<NonSwipeableViewPager>(R.id.viewpagerStudio).currentItem != 1) {
                studioScreen.studioAudioScreen!!.finishPlayAudio()
                studioScreen.requireView().findViewById<NonSwipeableViewPager>(R.id.viewpagerStudio).currentItem = 1
                studioScreen.setViewbtn(view)
                studioScreen.studioAudioScreen!!.resetData()
                studioScreen.longItemClick(false)
                studioScreen.requireView().findViewById<EditText>(R.id.edtSearchToolbar1).setText("")
                studioScreen.requireView().findViewById<View>(R.id.edtSearchToolbar1).visibility =
                    View.GONE
                studioScreen.requireView().findViewById<View>(R.id.tvTitleToolbar1).visibility =
                    View.VISIBLE
                studioScreen.requireView().findViewById<ImageView>(R.id.imSearchToolbar1).setImageDrawable(
                    studioScreen.resources.getDrawable(R.drawable.ic_search)
                )
                Toolbox.hideSoftKeyboard(
                    studioScreen.activity!!,
                    studioScreen.requireView().findViewById<View>(R.id.edtSearchToolbar1)
                )
            }
            R.id.imBackToolbar1 -> studioScreen.back()
        }
    }
}
