/*
 * Shows a simple list of videos with a title, a formatted duration and a thumbnail. This adapter
 * attaches no click or selection handling to its rows.
 */
package com.ixralio.mp3merger.videocutter.videomerger.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.ixralio.mp3merger.videocutter.videomerger.R
import com.ixralio.mp3merger.videocutter.videomerger.model.Videos
import com.ixralio.mp3merger.videocutter.videomerger.untils.Toolbox

/**
 * Rows come from the list held by BaseRecyclerAdapter.
 */
class ListVideoAdapter(context: Context, list: MutableList<Videos>) :
    BaseRecyclerAdapter<Videos, ListVideoAdapter.ViewHolder>(context, list) {

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.binData(list[position], position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = layoutInflater.inflate(R.layout.item_videos, parent, false)
        return ViewHolder(view)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val imVideo = itemView.findViewById<ImageView>(R.id.imVideo)
        private val tvName = itemView.findViewById<TextView>(R.id.tvName)
        private val tvDuration = itemView.findViewById<TextView>(R.id.tvDuration)

        fun binData(videos: Videos, position: Int) {
            tvName.text = videos.title
            // Duration is divided by 1000 and passed as a string to Toolbox.converTime, so for
            // example 62000 becomes "62".
            tvDuration.text = Toolbox.converTime((videos.duration / 1000).toString())

            // Exceptions thrown while starting the Glide load are swallowed, so a bad thumbnail
            // source leaves the row showing only its text.
            try {
                Glide.with(mContext)
                    .load(videos.image)
                    .apply(RequestOptions().centerInside())
                    .into(imVideo)
            } catch (e: Exception) {
            }

        }
    }
}
