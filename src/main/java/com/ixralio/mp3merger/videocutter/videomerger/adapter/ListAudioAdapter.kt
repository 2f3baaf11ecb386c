/*
 * Binds Audios items into item_list_audio rows through a ViewHolder that looks up its three views
 * once and fills them on each bind. The type string passed at construction sets the row look for
 * the whole adapter. List storage and change notices come from BaseRecyclerAdapter.
 */
package com.ixralio.mp3merger.videocutter.videomerger.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixralio.mp3merger.videocutter.videomerger.R
import com.ixralio.mp3merger.videocutter.videomerger.model.Audios
import com.ixralio.mp3merger.videocutter.videomerger.untils.Toolbox

/**
 * Rows of audio title and duration. In the "music merger" list each row also shows whether the
 * audio is selected.
 */
class ListAudioAdapter(private val type: String, context: Context, list: MutableList<Audios>) :
    BaseRecyclerAdapter<Audios, ListAudioAdapter.ViewHolder>(context, list) {

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.binData(list[position], position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = layoutInflater.inflate(R.layout.item_list_audio, parent, false)
        return ViewHolder(view)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tvName = itemView.findViewById<TextView>(R.id.tvName)
        private val tvDuration = itemView.findViewById<TextView>(R.id.tvDuration)
        private val imCheck = itemView.findViewById<ImageView>(R.id.imCheck)

        fun binData(audios: Audios, position: Int) {
            tvName.text = "${audios.title}"
            // The division by 1000 treats duration as milliseconds; for example, 95000 reaches
            // Toolbox.converTime as the string "95".
            tvDuration.text = Toolbox.converTime("${audios.duration / 1000}")
            // Only the exact string "music merger" shows the check icon. Any other type hides it
            // with GONE, so the row keeps no space for it.
            if (type == "music merger") {
                imCheck.visibility = View.VISIBLE
                // Both branches set the icon, so a recycled row never keeps the previous item's
                // check state.
                if (audios.isSelect) {
                    imCheck.setImageResource(R.drawable.ic_checked_2)
                } else {
                    imCheck.setImageResource(R.drawable.round_select)
                }
            } else {
                imCheck.visibility = View.GONE
            }
        }
    }
}
