/*
 * Shows a rating prompt with three choices, reports the tapped one through an OnResult callback,
 * and then closes itself. Build it with newInstance, which sets the translucent background and the
 * callback that onClick dereferences.
 */
package com.ixralio.mp3merger.videocutter.videomerger.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.TextView
import com.ixralio.mp3merger.videocutter.videomerger.R

class DialogRate(context: Context, themeResId: Int) : Dialog(context, themeResId), View.OnClickListener {

    interface OnResult {
        fun rateMe()

        fun remind()

        fun noThs()

    }

    private var mContext: Context? = null
    private var onResult: OnResult? = null

    /**
     * The layout is set before initControl so that the three views it looks up exist.
     */
    init {
        setContentView(R.layout.dialog_rate)
        initControl()
    }

    private fun initControl() {
        findViewById<TextView>(R.id.tvRateNow).setOnClickListener(this)
        findViewById<View>(R.id.tvNoThs).setOnClickListener(this)
        findViewById<View>(R.id.tvRemind).setOnClickListener(this)
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.tvRateNow -> {
                onResult!!.rateMe()
            }
            R.id.tvRemind -> {
                onResult!!.remind()
            }
            R.id.tvNoThs -> {
                onResult!!.noThs()
            }
        }
        // Every tap dismisses the dialog after its callback has run.
        dismiss()
    }

    companion object {
        fun newInstance(context: Context, onResult: OnResult): DialogRate {
            val dialogRate = DialogRate(context, R.style.myStyleActivity)
            dialogRate.window!!.setBackgroundDrawable(ColorDrawable(context.resources.getColor(R.color.colorBlackTrans50)))
            dialogRate.mContext = context
            dialogRate.onResult = onResult
            return dialogRate
        }
    }
}
