/*
 * Shows tag strings in a RecyclerView and keeps one picked index shared by binding and clicks. A
 * click moves it and tells the listener, and search mode clears it. Binding marks only the item at
 * that index as selected.
 */
package com.syneno.function.gif.grid

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.syneno.R

/**
 * The GIF panel's tag strip. The tapped tag is shown picked until a typed search (search mode)
 * replaces what it showed.
 */
class TagAdapter(private val context: Context, tags: List<String>) : RecyclerView.Adapter<TagAdapter.TagHolder>() {
    fun interface OnTagClickListener {
        fun onTagClick(tag: String, position: Int)
    }

    private val tags = ArrayList(tags)
    private var listener: OnTagClickListener? = null
    /**
     * Index of the selected tag, where -1 selects none; setTags keeps it, so after new tags the
     * same position stays selected.
     */
    private var picked = 0

    fun setOnTagClickListener(listener: OnTagClickListener) {
        this.listener = listener
    }

    fun setSearchMode(searchMode: Boolean) {
        picked = if (searchMode) -1 else 0
        notifyDataSetChanged()
    }

    fun setTags(tags: List<String>) {
        this.tags.clear()
        this.tags.addAll(tags)
        notifyDataSetChanged()
    }

    override fun getItemCount() = tags.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        TagHolder(LayoutInflater.from(context).inflate(R.layout.item_gif_tag, parent, false) as TextView)

    override fun onBindViewHolder(holder: TagHolder, position: Int) {
        holder.text.text = tags[position]
        holder.text.isSelected = position == picked
    }

    inner class TagHolder(val text: TextView) : RecyclerView.ViewHolder(text), View.OnClickListener {
        init {
            text.setOnClickListener(this)
        }

        override fun onClick(v: View) {
            val position = adapterPosition
            // A holder with no position yet, or no longer one, ignores the tap.
            if (position == RecyclerView.NO_POSITION) return
            picked = position
            // Redraws every item so that both the old and the new pick update.
            notifyDataSetChanged()
            listener?.onTagClick(tags[position], position)
        }
    }
}
