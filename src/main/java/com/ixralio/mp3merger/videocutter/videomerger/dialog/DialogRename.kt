/*
 * Asks for a new file name while showing the current one, and passes an accepted, non-empty name
 * to an OnResult callback. newInstance sets the context, callback and fileName before calling
 * initData and initControl. That order matters because initData dereferences fileName, and the
 * buttons have no listeners until initControl runs.
 */
package com.ixralio.mp3merger.videocutter.videomerger.dialog

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import com.ixralio.mp3merger.videocutter.videomerger.R
import com.ixralio.mp3merger.videocutter.videomerger.untils.Toolbox

class DialogRename(context: Context, themeResId: Int) : Dialog(context, themeResId), View.OnClickListener {

    private var fileName: String? = null

    interface OnResult {
        fun rename(name: String)
    }

    private var mContext: Context? = null
    private var onResult: OnResult? = null


    init {
        setContentView(R.layout.dialog_rename)
        // Focusing the input, together with SOFT_INPUT_STATE_VISIBLE from newInstance, opens the
        // keyboard when the dialog appears.
        findViewById<EditText>(R.id.edtNewName).requestFocus()
    }

    fun initData() {
        val tvNameDialog = findViewById<TextView>(R.id.tvNameDialog)
        tvNameDialog.text = fileName!!.toString()
    }

    private fun initControl() {
        findViewById<TextView>(R.id.tvCancelDialog).setOnClickListener(this)
        findViewById<TextView>(R.id.tvOkDialog).setOnClickListener(this)
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.tvOkDialog -> {
                // mContext must be an Activity here, because it is cast before being passed to
                // hideSoftKeyboard.
                Toolbox.hideSoftKeyboard(this.mContext as Activity, findViewById(R.id.edtNewName))
                if ("" == findViewById<EditText>(R.id.edtNewName).text.toString()) {
                    Toast.makeText(this.mContext, context.getString(R.string.file_name_empty), Toast.LENGTH_SHORT).show()
                    // Returning skips the final dismiss, so the dialog stays open for another try.
                    return
                }
                // A false result from Toolbox.checkFileExists shows the file_name_exist message
                // and keeps the dialog open.
                if (!Toolbox.checkFileExists(findViewById<EditText>(R.id.edtNewName).text.toString())) {
                    Toast.makeText(this.mContext, context.getString(R.string.file_name_exist), Toast.LENGTH_SHORT).show()
                    return
                }
                onResult!!.rename(findViewById<EditText>(R.id.edtNewName).text.toString())
            }
            R.id.tvCancelDialog -> dismiss()
        }
        // Reached after Cancel or after a rename has been passed to the callback.
        dismiss()
    }

    companion object {
        fun newInstance(fileName: String, context: Context, onResult: OnResult): DialogRename {
            val dialogRename = DialogRename(context, R.style.myStyleActivity)
            dialogRename.window!!.setBackgroundDrawable(ColorDrawable(context.resources.getColor(R.color.colorBlackTrans30)))
            dialogRename.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
            dialogRename.mContext = context
            dialogRename.onResult = onResult
            dialogRename.fileName = fileName
            dialogRename.initData()
            dialogRename.initControl()
            return dialogRename
        }
    }
}
