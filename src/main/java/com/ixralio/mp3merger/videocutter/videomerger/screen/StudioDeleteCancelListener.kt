/*
 * Dismisses the delete dialog and does nothing more.
 */
package com.ixralio.mp3merger.videocutter.videomerger.screen

import android.content.DialogInterface

internal object StudioDeleteCancelListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) = dialog.dismiss()
}
