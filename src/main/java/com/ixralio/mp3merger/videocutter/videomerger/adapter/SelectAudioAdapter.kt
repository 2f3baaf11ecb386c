/*
 * Shows one cover image per audio item. Items whose data path contains Config.PATH get the bundled
 * default audio icon. All other items load artwork from their uriImage, with the default icon as a
 * placeholder.
 */
package com.ixralio.mp3merger.videocutter.videomerger.adapter

import android.content.Context
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.ixralio.mp3merger.videocutter.videomerger.R
import com.ixralio.mp3merger.videocutter.videomerger.model.Audios
import com.ixralio.mp3merger.videocutter.videomerger.untils.Config

class SelectAudioAdapter(context: Context, list: MutableList<Audios>) :
    BaseRecyclerAdapter<Audios, SelectAudioAdapter.ViewHolder>(context, list) {

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.binData(list[position], position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = layoutInflater.inflate(R.layout.item_select_audio, parent, false)
        return ViewHolder(view)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val imAudio = itemView.findViewById<ImageView>(R.id.imAudio)

        fun binData(audios: Audios, position: Int) {
            // The string is parsed before the branch, but only the else branch uses the result.
            val uri = Uri.parse(audios.uriImage)
            // The data!! check throws when data is null. The contains call is a substring test, so
            // any path that includes Config.PATH anywhere, such as a subfolder of it, takes this
            // branch.
            if (audios.data!!.contains(Config.PATH)) {
                Glide.with(mContext)
                    .load(R.drawable.ic_audio_default)
                    .apply(RequestOptions().centerCrop())
                    .into(imAudio)
            } else {
                // No error drawable is set, so if the artwork fails to load, Glide keeps showing
                // the placeholder default icon.
                Glide.with(mContext)
                    .load(uri)
                    .apply(
                        RequestOptions()
                            .centerCrop()
                            .placeholder(R.drawable.ic_audio_default)
                    )
                    .into(imAudio)
            }
        }
    }
}
