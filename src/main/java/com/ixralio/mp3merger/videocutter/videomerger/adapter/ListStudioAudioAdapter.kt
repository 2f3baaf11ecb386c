/*
 * Shows saved audio items in a RecyclerView, where each row is in either a normal mode (more
 * button shown, tap plays) or a selection mode (check icon shown, tap selects), depending on the
 * item's isStauts flag. Taps, long presses and menu results go back to the StudioAudioScreen,
 * which owns playback, selection and the arrFiles and filesHashMap collections kept alongside
 * list. The more menu offers delete, rename, set-as and share. Delete and rename change the file
 * and media records, then post two EventBus strings so other screens reload. Set-as opens a second
 * menu that passes path, title and duration to MyMedia.setRingtones with a type string.
 */
package com.ixralio.mp3merger.videocutter.videomerger.adapter

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.provider.Settings
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.PopupMenu
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView

import com.ixralio.mp3merger.videocutter.videomerger.R
import com.ixralio.mp3merger.videocutter.videomerger.component.contentProvider.MyMedia
import com.ixralio.mp3merger.videocutter.videomerger.dialog.DialogRename
import com.ixralio.mp3merger.videocutter.videomerger.model.Audios
import com.ixralio.mp3merger.videocutter.videomerger.screen.studio.StudioAudioScreen
import com.ixralio.mp3merger.videocutter.videomerger.untils.Config
import com.ixralio.mp3merger.videocutter.videomerger.untils.MusicUtils
import com.ixralio.mp3merger.videocutter.videomerger.untils.Toolbox

import org.greenrobot.eventbus.EventBus

import java.io.File

/**
 * list and mContext used below are not declared here and come from BaseRecyclerAdapter;
 * studioAudioScreen is kept so rows and menus can call back into the screen that owns playback and
 * selection.
 */
class ListStudioAudioAdapter(
    context: Context,
    list: MutableList<Audios>,
    val studioAudioScreen: StudioAudioScreen
) :
    BaseRecyclerAdapter<Audios, ListStudioAudioAdapter.ViewHolder>(context, list) {

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The item and its position are both passed; binData rereads list[position] for the mode
        // and selection flags.
        holder.binData(list[position], position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because the RecyclerView attaches the row view itself.
        val v = layoutInflater.inflate(R.layout.item_studio_audio, parent, false)
        return ViewHolder(v)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tvName: TextView = itemView.findViewById(R.id.tvName)
        private val tvSize: TextView = itemView.findViewById(R.id.tvSize)
        private val imMore: ImageView = itemView.findViewById(R.id.imMore)
        private val imCheck : ImageView = itemView.findViewById(R.id.imCheck)
        /**
         * Listeners are set again on every bind, so a recycled row never keeps the closure of the
         * item it showed before; audios is captured at bind time while the handlers read
         * adapterPosition when they fire.
         */
        fun binData(audios: Audios, position: Int) {
            // Both icons use INVISIBLE rather than GONE, so they keep their layout space and the
            // row does not shift when the mode changes.
            if (!list[position].isStauts){
                imCheck.visibility = View.INVISIBLE
                imMore.visibility = View.VISIBLE
            }else{
                imMore.visibility = View.INVISIBLE
                imCheck.visibility = View.VISIBLE
                if (list[position].isSelect){
                    imCheck.setImageResource(R.drawable.ic_checked_2)
                }else{
                    imCheck.setImageResource(R.drawable.round_select)
                }
            }
            tvName.text = "${audios.title}"
            // duration is divided by 1000 before formatting, e.g. 125000 becomes the string "125"
            // passed to Toolbox.converTime.
            tvSize.text = Toolbox.converTime("${audios.duration/1000}")
            imMore.setOnClickListener {
                // adapterPosition is read at tap time, not the bound position, so removals after
                // binding still target the current row.
                showPopupMenu(it, audios, adapterPosition)
            }

            itemView.setOnLongClickListener {
                studioAudioScreen.longClickItem()
                // Returning false leaves the long press unconsumed, so on release the click
                // listener below also runs for the same touch.
                false
            }

            itemView.setOnClickListener {
                // The mode is checked on the list item at click time, so a long press that
                // switched modes changes what this tap does.
                if (list[adapterPosition].isStauts){
                    studioAudioScreen.selectItem(adapterPosition)
                }else{
                    studioAudioScreen.initPlayAudio(audios, adapterPosition)
                }
            }

        }
    }

    /**
     * position is the row index at the moment the more button was tapped; the dialog callbacks
     * below use it later, which relies on the list not shifting while a menu or dialog is open.
     */
    private fun showPopupMenu(view: View, audios: Audios, position: Int) {
        val popupMenu =
            PopupMenu(mContext, view)
        popupMenu.getMenuInflater().inflate(R.menu.menu_more_audio, popupMenu.getMenu())
        popupMenu.setOnMenuItemClickListener(object :
            PopupMenu.OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem?): Boolean {
                // Every branch, including ids not listed here, returns true, so the menu treats
                // the click as handled.
                when (item!!.itemId) {
                    R.id.pop_up_delete -> {
                        val builder =
                            AlertDialog.Builder(mContext)
                                .setTitle(mContext.getString(R.string.app_name))
                                .setMessage(mContext.getString(R.string.request_delete,
                                    "${audios.title}"
                                ))
                                .setNegativeButton(mContext.getString(R.string.ok),object :DialogInterface.OnClickListener{
                                    // The delete runs from the negative button, which carries the
                                    // OK label; the positive button carries Cancel and only
                                    // dismisses.
                                    override fun onClick(dialog: DialogInterface?, which: Int) {
                                        // deleteTracks takes an array of ids, so a single-element
                                        // array is built from this item's id.
                                        val ls = longArrayOf(audios.id.toLong())

                                        MusicUtils.deleteTracks(mContext, ls)
                                        // The item is removed from the adapter list and from both
                                        // screen collections before notifyItemRemoved, so the
                                        // adapter and the screen agree on the contents when the
                                        // removal animates.
                                        list.removeAt(position)
                                        studioAudioScreen.arrFiles!!.remove(audios)
                                        // Removing through values() drops one map entry whose
                                        // value equals audios, whatever its key.
                                        studioAudioScreen.filesHashMap!!.values.remove(audios)
                                        notifyItemRemoved(position)
                                        // When the last row is deleted the screen is told via
                                        // visiable().
                                        if(list.size == 0){
                                            studioAudioScreen.visiable()
                                        }
                                        // Playback is finished after any delete, not only when the
                                        // deleted item was the one playing.
                                        studioAudioScreen.finishPlayAudio()
                                        // Subscribers match on these exact strings, so any change
                                        // here must be made in the receivers too.
                                        EventBus.getDefault().post("update list mussic cutter")
                                        EventBus.getDefault().post("update mussic merger")
                                    }

                                })
                                .setPositiveButton(mContext.getString(R.string.cancel),object :DialogInterface.OnClickListener{
                                    override fun onClick(dialog: DialogInterface?, which: Int) {
                                        dialog!!.dismiss()
                                    }
                                })
                        builder.show()
                    }
                    R.id.pop_up_rename -> {
                        // The dialog starts with the current title and reports the new name
                        // through rename.
                        val dialog = DialogRename.newInstance(audios.title!!, mContext, object :
                            DialogRename.OnResult {
                            override fun rename(name: String) {
                                Toast.makeText(mContext, mContext.getString(R.string.rename_success), Toast.LENGTH_LONG)
                                    .show()
                                // The title is updated and the row redrawn before the file is
                                // moved.
                                list[position].title = name
                                notifyItemChanged(position)
                                // The new path is always built under Config.PATH with an .mp3
                                // extension, whatever the old directory or extension, e.g. name
                                // "song2" gives Config.PATH + "/song2.mp3".
                                val filepath = Config.PATH + "/" + name + ".mp3"
                                val fileOldName = File(list[position].data)
                                val fileNewName =
                                    File(filepath)
                                // The rename is only attempted when the old file exists; data is
                                // set to the new path on the next lines in both cases.
                                val isRename: Boolean = fileOldName.exists()
                                if (isRename) {
                                    fileOldName.renameTo(fileNewName)
                                }
                                list[position].data = filepath
                                val updateTable =
                                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                                // The external audio table, new name, new path and media id are
                                // handed to MyMedia.updateName.
                                MyMedia.updateName(
                                    updateTable,
                                    mContext,
                                    name,
                                    filepath,
                                    audios.id.toLong(),
                                  )
                                EventBus.getDefault().post("update list mussic cutter")
                                EventBus.getDefault().post("update mussic merger")
                            }
                        })
                        dialog.show()
                    }
                    R.id.pop_up_setas -> {
                        // From API 23 onward, writing system settings needs the user's grant, so
                        // the system settings page for this package opens when it is missing.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (!Settings.System.canWrite(mContext)) {
                                val intent = Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS)
                                intent.data = Uri.parse("package:" + mContext.packageName)
                                mContext.startActivity(intent)
                            }
                        }
                        // The set-as menu is shown right away, without waiting for the user to
                        // come back from the settings page.
                        showPopupSetAs(view, audios)
                    }
                    R.id.pop_up_share -> {
                        // FileProvider uses the package name as its authority; getUriForFile
                        // throws IllegalArgumentException when the file is outside the provider's
                        // configured paths.
                        val i: Intent = try {
                            Intent()
                                .setAction(Intent.ACTION_SEND)
                                .putExtra(
                                    Intent.EXTRA_STREAM,
                                    FileProvider.getUriForFile(
                                        mContext,
                                        mContext.applicationContext.packageName,
                                        File(audios.data))
                                )
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                .setType("audio/*")
                        } catch (e: java.lang.IllegalArgumentException) {
                            e.printStackTrace()
                            Toast.makeText(
                                mContext, "Could not share this file, I'm aware of the issue.", Toast.LENGTH_SHORT
                            ).show()
                            // On failure an empty Intent is used, and the chooser is still started
                            // with it.
                            Intent()
                        }
                        mContext.startActivity(Intent.createChooser(i, null))
                    }
                }
                return true
            }
        })
        popupMenu.show()
    }

    /**
     * The three entries differ only in the type string and the toast label; each passes
     * audios.duration * 1000 and non-null data and title.
     */
    fun showPopupSetAs(view: View, audios: Audios) {
        val popupMenu =
            PopupMenu(mContext, view)
        popupMenu.getMenuInflater().inflate(
            R.menu.menu_set_as, popupMenu.getMenu())
        popupMenu.setOnMenuItemClickListener(object :
            PopupMenu.OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem?): Boolean {
                when (item!!.itemId) {
                    R.id.pop_up_ringstone -> {
                        MyMedia.setRingtones(mContext,
                            audios.data!!,
                            audios.title!!,
                            audios.duration * 1000,
                            "Ringtone")
                        // The success toast is shown right after setRingtones returns.
                        Toast.makeText(
                            mContext, mContext.getString(R.string.set_success, mContext.getString(R.string.ringstone)), Toast.LENGTH_LONG
                        ).show()
                    }
                    R.id.pop_up_noti -> {
                        MyMedia.setRingtones(mContext,
                            audios.data!!,
                            audios.title!!,
                            audios.duration * 1000,
                            "Notification")
                        Toast.makeText(
                            mContext, mContext.getString(R.string.set_success, mContext.getString(R.string.noti)), Toast.LENGTH_LONG
                        ).show()
                    }
                    R.id.pop_up_alarm -> {
                        MyMedia.setRingtones(mContext,
                            audios.data!!,
                            audios.title!!,
                            audios.duration * 1000,
                            "Alarm")
                        Toast.makeText(
                            mContext, mContext.getString(R.string.set_success, mContext.getString(R.string.alarm)), Toast.LENGTH_LONG
                        ).show()
                    }
                }
                return true
            }
        })
        popupMenu.show()
    }
}
