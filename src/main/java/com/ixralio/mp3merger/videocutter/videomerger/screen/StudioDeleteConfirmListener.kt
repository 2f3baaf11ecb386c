/*
 * Runs a confirmed studio delete. It closes the dialog first, then deletes the selection through
 * the audio screen when the pager shows page 0, or through the video screen on any other page.
 */
package com.ixralio.mp3merger.videocutter.videomerger.screen

import android.content.DialogInterface

import com.ixralio.mp3merger.videocutter.videomerger.R
import com.ixralio.mp3merger.videocutter.videomerger.widget.NonSwipeableViewPager

internal class StudioDeleteConfirmListener(private val adListener: StudioClickAction) : DialogInterface.OnClickListener {

    override fun onClick(dialogInterface: DialogInterface, i: Int) {
        dialogInterface.dismiss()
        if (adListener.studioScreen.view!!.findViewById<NonSwipeableViewPager>(R.id.viewpagerStudio).currentItem == 0) {
            adListener.studioScreen.studioAudioScreen!!.deleteItem()
        } else {
            adListener.studioScreen.studioVideoScreen!!.deleteItem()
        }
    }
}
