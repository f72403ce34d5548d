/*
 * A list of image thumbnails loaded from each item's URI, each with a delete button that removes
 * that item.
 */
package com.syneno.ui.adapter

import android.content.Context
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.syneno.R
import com.syneno.bean.BitmapBean
import com.syneno.glide.ImageLoader

class ImageListAdapter constructor(private val context: Context, private val layoutId: Int)
    : BaseRecyclerAdapter<BitmapBean>() {

    override fun getItemId(position: Int): Long {
        // Uses the row position as the item id.
        return position.toLong()
    }

    override fun onCreateItemViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        return ViewHolder.createViewHolder(context, parent, layoutId)
    }

    override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        val viewHolder: ViewHolder = holder as ViewHolder
        ImageLoader.load(
            mData[position]?.uri?.toString(),
            viewHolder.getView<ImageView>(R.id.iv_image))
        viewHolder.getView<ImageView>(R.id.iv_delete)
            .setOnClickListener {
                // Removes by the position captured at bind; the full refresh rebinds every row so
                // the remaining rows get fresh positions, e.g. deleting index 2 of 5 leaves 4 rows
                // indexed 0 to 3.
                mData.removeAt(position)
                notifyDataSetChanged()
            }
    }
}
