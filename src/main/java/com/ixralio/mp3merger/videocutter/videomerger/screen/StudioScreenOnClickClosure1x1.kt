package com.ixralio.mp3merger.videocutter.videomerger.screen

import android.content.DialogInterface

internal object StudioScreenOnClickClosure1x1 : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) = dialog.dismiss()
}
