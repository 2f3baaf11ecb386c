/*
 * Stateless dialog button listener that dismisses the dialog whose button was pressed.
 */
package com.ixralio.mp3merger.videocutter.videomerger.component.activity

import android.content.DialogInterface

object DismissDialogListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        dialog!!.dismiss()
    }
}
