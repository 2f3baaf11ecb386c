/*
 * Collects a file name and, for audio, a "set as" target, then passes both to an OnResult
 * callback. newInstance builds the dialog and stores the callback, context and save type. The
 * caller then runs initData, initView and initControl, which look up views in the dialog_save
 * layout set by init. Tapping OK checks the name, checks the file through Toolbox and, for audio,
 * may first send the user to the write-settings screen before calling save and dismissing.
 * saveType is compared with the exact strings "save audio" and "save video"; any other value makes
 * OK dismiss without saving.
 */
package com.ixralio.mp3merger.videocutter.videomerger.dialog

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.View
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListPopupWindow
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import com.ixralio.mp3merger.videocutter.videomerger.R
import com.ixralio.mp3merger.videocutter.videomerger.untils.Toolbox

import java.util.ArrayList

class DialogSave(context: Context, themeResId: Int) : Dialog(context, themeResId),
    View.OnClickListener {

    /**
     * Set only by newInstance, and OK dereferences it with !!, so a dialog built through the
     * constructor alone throws on a successful save.
     */
    private var onResult: OnResult? = null
    /**
     * Context kept from newInstance; onClick casts it to Activity to hide the keyboard, so it must
     * be an Activity.
     */
    private var mContext: Context? = null
    private var saveType: String? = null
    /**
     * Written from the spinner position just before save is called; it stays null until then.
     */
    private var setAs: String? = null

    /**
     * Fills the spinner with four labels in the order onClick maps positions to values. For "save
     * video" it hides the loSaveDo row, since video saves ignore that choice.
     */
    fun initData() {
        val listSetAs = ArrayList<String>()
        listSetAs.add(context.getString(R.string.music))
        listSetAs.add(context.getString(R.string.ringstone))
        listSetAs.add(context.getString(R.string.alarm))
        listSetAs.add(context.getString(R.string.noti))
        val adapter = ArrayAdapter(mContext!!, R.layout.item_spinner, listSetAs)
        findViewById<Spinner>(R.id.spnSaveDo).adapter = adapter
        if (saveType == "save video") {
            findViewById<LinearLayout>(R.id.loSaveDo).visibility = View.GONE
        }
    }

    /**
     * onClick has no branch for loDetail, so taps there neither save nor dismiss.
     */
    fun initControl() {
        findViewById<TextView>(R.id.tvOk).setOnClickListener(this)
        findViewById<TextView>(R.id.tvCancel).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.loMain).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.loDetail).setOnClickListener(this)
    }

    /**
     * Reaches the spinner's private mPopup field by reflection; any exception is swallowed and the
     * default dropdown stays.
     */
    fun initView() {
        // Style the spinner's dropdown through its private popup field
        try {
            val popup = Spinner::class.java.getDeclaredField("mPopup")
            popup.isAccessible = true
            val androidPopup = popup.get(findViewById<Spinner>(R.id.spnSaveDo))
            if (androidPopup is ListPopupWindow) {
                androidPopup.setBackgroundDrawable(mContext!!.resources.getDrawable(R.drawable.strock_white_5sdp))
                // ListPopupWindow height is in pixels, so 250 is not scaled for screen density.
                androidPopup.height = 250
            }
        } catch (e: Exception) {
        }
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.tvOk -> {
                Toolbox.hideSoftKeyboard(mContext as Activity, findViewById<EditText>(R.id.edtFileName))
                // Only an exactly empty name is rejected; a name of spaces passes.
                if ("" == findViewById<EditText>(R.id.edtFileName).text.toString()) {
                    Toast.makeText(
                        mContext, context.getString(R.string.file_name_empty),
                        Toast.LENGTH_SHORT
                    ).show()
                    return
                }
                if (saveType == "save audio") {
                    // The save goes on only when checkFileExists returns true for the name plus
                    // ".mp3"; false shows the file_name_exist message and stops.
                    if (!Toolbox.checkFileExists(
                            findViewById<EditText>(R.id.edtFileName).text.toString() + ".mp3"
                        )
                    ) {
                        Toast.makeText(
                            mContext, context.getString(R.string.file_name_exist),
                            Toast.LENGTH_SHORT
                        ).show()
                        return
                    }
                }
                if (saveType == "save video") {
                    if (!Toolbox.checkFileExists(
                            findViewById<EditText>(R.id.edtFileName).text.toString() + ".mp4"
                        )
                    ) {
                        Toast.makeText(
                            mContext, context.getString(R.string.file_name_exist),
                            Toast.LENGTH_SHORT
                        ).show()
                        return
                    }
                }
                if (saveType == "save audio") {
                    // From API 23, writing system settings needs the user's permission. Without it
                    // the settings screen for this package opens and the dialog stays open, so the
                    // user must tap OK again after granting it.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (!Settings.System.canWrite(context)) {
                            val intent = Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS,
                                Uri.parse("package:" + context.packageName)
                            )
                            mContext!!.startActivity(intent)
                            return
                        }
                    }
                    // Positions 0 to 3 map to "music", "Ringtone", "Alarm" and "Notification";
                    // selecting the alarm item (position 2) passes "Alarm" to save.
                    when (findViewById<Spinner>(R.id.spnSaveDo).selectedItemPosition) {
                        0 -> setAs = "music"
                        1 -> setAs = "Ringtone"
                        2 -> setAs = "Alarm"
                        3 -> setAs = "Notification"
                        else -> {
                        }
                    }
                    onResult!!.save(
                        findViewById<EditText>(R.id.edtFileName).text.toString(), setAs!!
                    )
                } else if (saveType == "save video") {
                    // Video saves pass an empty setAs.
                    onResult!!.save(findViewById<EditText>(R.id.edtFileName).text.toString(), "")
                }
                dismiss()
            }
            // loMain is the area around the content, so tapping it closes the dialog like Cancel.
            R.id.tvCancel, R.id.loMain -> dismiss()
        }
    }

    init {
        // Runs in the constructor so the views exist before the init methods call findViewById.
        setContentView(R.layout.dialog_save)
    }

    interface OnResult {
        fun save(name: String, setAs: String)
    }

    companion object {
        /**
         * Makes the window background transparent and shows the soft keyboard when the dialog
         * opens.
         */
        fun newInstance(
            context: Context,
            saveType: String,
            onResult: OnResult
        ): DialogSave {
            val dialog = DialogSave(context, R.style.myStyleActivity)
            dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialog.window!!
                .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
            dialog.onResult = onResult
            dialog.mContext = context
            dialog.saveType = saveType
            return dialog
        }
    }
}
