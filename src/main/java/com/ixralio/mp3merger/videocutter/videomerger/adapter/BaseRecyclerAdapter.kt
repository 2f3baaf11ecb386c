/*
 * Base for RecyclerView adapters that hold their rows in the public mutable list. The item count
 * reads that list. add, addAll and clear change the list and then notify: add reports one insert
 * at the new last index, and the other two report a full change.
 */
package com.ixralio.mp3merger.videocutter.videomerger.adapter

import android.content.Context
import android.view.LayoutInflater
import androidx.recyclerview.widget.RecyclerView

abstract class BaseRecyclerAdapter<T, VH : RecyclerView.ViewHolder>(
    context: Context,
    var list: MutableList<T>
) : RecyclerView.Adapter<VH>() {

    val mContext: Context = context
    val layoutInflater: LayoutInflater = LayoutInflater.from(context)

    override fun getItemCount(): Int {
        return list.size
    }

    fun add(item: T) {
        list.add(item)
        notifyItemInserted(list.size - 1)
    }

    fun addAll(items: List<T>) {
        list.addAll(items)
        notifyDataSetChanged()
    }

    fun clear() {
        list.clear()
        notifyDataSetChanged()
    }

    fun getItembyPostion(position: Int): T {
        return list[position]
    }
}
