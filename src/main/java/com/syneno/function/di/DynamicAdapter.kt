/*
 * Shows the editor's tools as icon-and-label cells and tracks one selected position, starting at
 * the first tool. Binding picks each cell's selected or normal icon from that position. A tap
 * moves the selection, redraws both cells and then tells the listener.
 */
package com.syneno.function.di

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.syneno.R
import com.syneno.ui.adapter.BaseRecyclerAdapter

/** The animate editor's tools: one selected (its "on" icon), a tap reports the position. */
class DynamicAdapter(private val context: Context) : BaseRecyclerAdapter<ToolItem>() {
    private var listener: OnItemClickListener? = null
    private var selected = 0

    interface OnItemClickListener {
        fun onItemClick(position: Int)
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.listener = listener
    }

    override fun onCreateItemViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(LayoutInflater.from(context).inflate(R.layout.collage_bottom_tag_item_view, parent, false)) {}

    override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = mData[position]
        holder.itemView.findViewById<ImageView>(R.id.image_view)
            .setImageResource(if (position == selected) item.selectedIconResId else item.normalIconResId)
        holder.itemView.findViewById<TextView>(R.id.text_view).setText(item.nameResId)
        holder.itemView.setOnClickListener {
            // The position is read when the tap happens, not at bind time, so it is still right
            // after items move. Both the old and the new cell are rebound, so one icon turns off
            // and the other on. Tapping the selected tool again still reports it.
            val old = selected
            selected = holder.adapterPosition
            notifyItemChanged(old)
            notifyItemChanged(selected)
            listener?.onItemClick(selected)
        }
    }
}
