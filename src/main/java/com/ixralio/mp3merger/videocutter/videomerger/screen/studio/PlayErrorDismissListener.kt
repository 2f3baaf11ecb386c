/*
 * One shared, stateless listener that closes whatever dialog it is attached to, whichever button
 * was pressed.
 */
package com.ixralio.mp3merger.videocutter.videomerger.screen.studio

import android.content.DialogInterface

// Dismisses the dialog when clicked
internal object PlayErrorDismissListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) = dialog.dismiss()
}
