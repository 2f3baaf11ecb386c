/*
 * Shows saved videos as rows with a thumbnail, title and duration. Each row is in one of two
 * modes, set by the item's isStauts flag: a normal mode with an overflow menu, or a selection mode
 * with a check mark that reflects isSelect. Taps, long presses and selection are passed to the
 * owning StudioVideoScreen. In normal mode a tap opens the file in an external player through a
 * FileProvider URI. The overflow menu renames, shares or deletes a video; rename and delete update
 * the adapter list and the screen's static listVideo at the same position, update the media store,
 * and post two EventBus strings.
 */
package com.ixralio.mp3merger.videocutter.videomerger.adapter

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.ixralio.mp3merger.videocutter.videomerger.R
import com.ixralio.mp3merger.videocutter.videomerger.component.contentProvider.MyMedia
import com.ixralio.mp3merger.videocutter.videomerger.dialog.DialogRename
import com.ixralio.mp3merger.videocutter.videomerger.model.Videos
import com.ixralio.mp3merger.videocutter.videomerger.screen.studio.StudioVideoScreen
import com.ixralio.mp3merger.videocutter.videomerger.untils.Config
import com.ixralio.mp3merger.videocutter.videomerger.untils.Toolbox
import org.greenrobot.eventbus.EventBus
import java.io.File

/**
 * Rows come from the list held by BaseRecyclerAdapter, and studioVideoScreen receives the
 * selection callbacks and is told when the list becomes empty.
 */
class ListStudioVideoAdapter(context: Context, list: MutableList<Videos>, val studioVideoScreen: StudioVideoScreen) :
    BaseRecyclerAdapter<Videos, ListStudioVideoAdapter.ViewHolder>(context, list) {

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.binData(list[position], position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = layoutInflater.inflate(R.layout.item_studio_video, parent, false)
        return ViewHolder(view)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val imVideo = itemView.findViewById<ImageView>(R.id.imVideo)
        private val tvSize = itemView.findViewById<TextView>(R.id.tvSize)
        private val tvName = itemView.findViewById<TextView>(R.id.tvName)
        private val imMore = itemView.findViewById<ImageView>(R.id.imMore)
        private val imCheck = itemView.findViewById<ImageView>(R.id.imCheck)

        /**
         * Both icons get their visibility set on every branch because holders are recycled, and a
         * branch that left one unset would show a stale icon from an earlier row.
         */
        fun binData(videos: Videos, position: Int) {

            if (!list[position].isStauts) {
                imCheck.visibility = View.INVISIBLE
                imMore.visibility = View.VISIBLE
            } else {
                imMore.visibility = View.INVISIBLE
                imCheck.visibility = View.VISIBLE
                if (list[position].isSelect) {
                    imCheck.setImageResource(R.drawable.ic_checked_2)
                } else {
                    imCheck.setImageResource(R.drawable.round_select)
                }
            }

            tvName.text = videos.title
            // Duration is divided by 1000 before formatting and passed as a string, so for example
            // 95000 becomes "95".
            tvSize.text = Toolbox.converTime((videos.duration / 1000).toString())

            // Exceptions thrown while starting the Glide load are swallowed, so a bad thumbnail
            // source does not abort binding the rest of the row.
            try {
                Glide.with(mContext)
                    .load(videos.image)
                    .apply(RequestOptions().centerInside())
                    .into(imVideo)
            } catch (e: Exception) {

            }
            // The listeners read adapterPosition when the click happens, not the position passed
            // at bind time, so they still point at the right item after rows above are removed.
            imMore.setOnClickListener {
                showPopupMenu(it, videos, adapterPosition)
            }

            itemView.setOnLongClickListener {
                studioVideoScreen.longClickItem()
                // Returning false leaves the long press unconsumed, so the click listener below
                // can also run when the finger lifts.
                return@setOnLongClickListener false
            }

            itemView.setOnClickListener {
                if (list[adapterPosition].isStauts) {
                    studioVideoScreen.selectItem(adapterPosition)
                } else {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.setDataAndType(FileProvider.getUriForFile(mContext, mContext.packageName, File(videos.data)), "video/mp4")
                    // The read-grant flag lets the receiving player open the content URI that
                    // FileProvider produced for the file.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    mContext.startActivity(intent)
                }
            }
        }
    }

    /**
     * The position passed here is captured when the menu opens and is reused later inside the
     * rename and delete dialog callbacks.
     */
    @SuppressLint("ShowToast")
    private fun showPopupMenu(v: View, videos: Videos, position: Int) {
        val popupMenu = PopupMenu(mContext, v)
        val menuInflater = popupMenu.menuInflater
        menuInflater.inflate(R.menu.menu_more_video, popupMenu.menu)
        popupMenu.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.pop_up_rename -> {
                    // The title!! check throws if the video has no title.
                    val dialogRename = DialogRename.newInstance(videos.title!!, mContext, object : DialogRename.OnResult {
                        override fun rename(name: String) {
                            Toast.makeText(mContext, mContext.getString(R.string.rename_success), Toast.LENGTH_LONG).show()

                            // The same index is written in both the adapter list and the static
                            // listVideo, which relies on the two lists being in the same order.
                            list[position].title = name
                            StudioVideoScreen.listVideo[position].title = name
                            notifyItemChanged(position)

                            // The new path is Config.PATH, a slash, the name and ".mp4", so the
                            // name "clip" gives PATH + "/clip.mp4"; data is then set to that path.
                            val newName = Config.PATH + "/" + name + ".mp4"
                            val fileVideo = File(list[position].data)
                            val fileNew = File(newName)
                            if (fileVideo.exists()) {
                                fileVideo.renameTo(fileNew)
                            }
                            list[position].data = newName

                            val uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                            // The media store entry is addressed by the video's id, with the new
                            // name and path passed to it.
                            MyMedia.updateName(uri, mContext, name, newName, videos.id)

                            // The delete branch posts the same two string events, so both places
                            // need changing together.
                            EventBus.getDefault().post("update list video cutter")
                            EventBus.getDefault().post("update audio merger")

                        }
                    })
                    dialogRename.show()
                }
                R.id.pop_up_share -> {
                    val share = Intent(Intent.ACTION_SEND)
                    share.type = "video/mp4"
                    // The subject replaces ".mp4" in the title with "myVideo", and the inner
                    // replace calls change nothing because that literal has no underscores or
                    // dashes; for example "clip.mp4" becomes "clipmyVideo".
                    share.putExtra(
                        Intent.EXTRA_SUBJECT, videos.title!!.replace(
                            ".mp4",
                            "myVideo".replace("_", " ").replace("-", " ")
                        )
                    )
                    share.putExtra(Intent.EXTRA_TEXT, "myVideo")
                    share.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(mContext, mContext.packageName, File(videos.data)))
                    share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    // A failure to start the chooser is only logged.
                    try {
                        mContext.startActivity(Intent.createChooser(share, "Share video"))
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                R.id.pop_up_delete -> {
                    // The positive button is labelled cancel and only dismisses the dialog, while
                    // the negative button, labelled ok, performs the delete.
                    AlertDialog.Builder(mContext)
                        .setTitle(mContext.getString(R.string.app_name))
                        .setMessage(mContext.getString(R.string.request_delete, videos.title))
                        .setPositiveButton(mContext.getString(R.string.cancel)) { dialog, _ ->
                            dialog.dismiss()
                        }
                        .setNegativeButton(mContext.getString(R.string.ok)) { _, _ ->
                            StudioVideoScreen.listVideo.removeAt(position)
                            // The value is removed from filesHashMap by equality, and the !! check
                            // throws if the map is null.
                            studioVideoScreen.filesHashMap!!.values.remove(videos)
                            val file = File(videos.data)
                            file.delete()

                            // The item is removed from the list before notifyItemRemoved, so the
                            // adapter count already matches the notification.
                            list.removeAt(position)

                            notifyItemRemoved(position)
                            val uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                            MyMedia.delete(uri, mContext, videos.id.toInt())

                            // After the last row is removed, the screen is told through
                            // visiable().
                            if (list.size == 0) {
                                studioVideoScreen.visiable()
                            }
                            EventBus.getDefault().post("update list video cutter")
                            EventBus.getDefault().post("update audio merger")

                        }
                        .show()

                }
            }
            // Returning true marks every menu click as handled, including ids not matched above.
            return@setOnMenuItemClickListener true
        }
        popupMenu.show()
    }
}
