/*
 * Shows a grid or list of videos for picking: each row gets a thumbnail from the item's image
 * loaded through Glide and a duration label built from the item's millisecond duration. The base
 * adapter supplies the inflater, the data list and the context that the holder uses while binding.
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

class SelectVideoAdapter(context: Context, data: MutableList<Videos>) : BaseRecyclerAdapter<Videos, SelectVideoAdapter.ViewHolder>(context, data) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Inflates without attaching to the parent, because RecyclerView attaches the row itself.
        val view = layoutInflater.inflate(R.layout.item_select_video, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Reads straight from the base adapter's list, so the list must hold at least position + 1
        // items when this runs.
        val item = list[position]
        holder.binData(item, position)
    }

    /**
     * Declared inner so binding can reach the adapter's mContext for Glide.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val imVideo: ImageView
        private val tvDuration: TextView

        init {
            imVideo = itemView.findViewById(R.id.imVideo)
            tvDuration = itemView.findViewById(R.id.tvDuration)
        }

        fun binData(videos: Videos, position: Int) {
            // The duration is in milliseconds and is divided by 1000 before being passed on as a
            // string, so 125400 becomes "125".
            tvDuration.text = Toolbox.converTime("" + videos.duration / 1000)
            try {
                // Any exception thrown while starting the Glide load is caught, so binding never
                // fails because of one thumbnail and only leaves that image untouched.
                Glide.with(mContext).load(videos.image)
                    .apply(RequestOptions().centerInside())
                    .into(imVideo)
            } catch (e: Exception) {
            }

        }
    }
}
