/*
 * A RecyclerView adapter base that inflates one fixed layout per row and passes each row's item to
 * the subclass's onBindItem.
 */
package com.syneno.ui.adapter

import android.content.Context
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

abstract class BaseListAdapter<T> : RecyclerView.Adapter<ViewHolder> {

    protected val context: Context

    /**
     * Stays 0 when the constructor is given 0.
     */
    private var layoutId: Int = 0

    var data: MutableList<T>
        private set

    constructor(context: Context, layoutId: Int, data: MutableList<T>?) {
        this.context = context

        if (layoutId != 0) {
            this.layoutId = layoutId
        }

        // A null list becomes an empty list, so data is never null and getItemCount returns 0.
        this.data = data ?: mutableListOf()
    }

    @Override
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder.createViewHolder(context, parent, layoutId)
    }

    @Override
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The position indexes data directly, so data and the adapter's count must stay in step.
        onBindItem(holder, position, data[position])
    }

    abstract fun onBindItem(holder: ViewHolder, position: Int, item: T)

    @Override
    override fun getItemCount(): Int {
        return data.size
    }

    /**
     * Replaces the list reference rather than copying it, then rebinds every row.
     */
    open fun updateData(data: MutableList<T>?) {
        this.data = data ?: mutableListOf()
        notifyDataSetChanged()
    }
}
