/*
 * Shows a row of tool tags in a RecyclerView and highlights one selected tag. Binding draws the
 * tag at selectedPosition tinted with the main color tone on a highlighted background, and every
 * other tag in default colors. Each holder handles its own clicks. A click reports the clicked and
 * previously clicked items to the listener, updates which icon variant is shown, then moves the
 * selection and redraws the old and new rows. setSelectedPosition and setIsUseSelectedPic change
 * state without notifying, so the caller must refresh the list before they show.
 */
package com.syneno.function.cutout

import android.content.Context
import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.android.absbase.utils.ResourceUtils
import com.syneno.R
import com.syneno.function.di.ToolItem
import com.syneno.ui.adapter.BaseRecyclerAdapter

class CutoutTagAdapter(private val context: Context) : BaseRecyclerAdapter<ToolItem>() {
    private var onItemClickListener: OnItemClickListener? = null
    /**
     * This is the index into mData of the highlighted row. mClickPosition follows it on clicks but
     * not when it is changed through setSelectedPosition.
     */
    private var selectedPosition = 0
    private var isUseSelectedPic = false
    private var isChange = false
    private var mClickPosition = 0
    /**
     * Stable ids are the positions themselves.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun onCreateItemViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.collage_bottom_tag_item_view, viewGroup, false)
        val viewHolder: TagViewHolder = TagViewHolder(view)
        view.tag = viewHolder
        return viewHolder
    }

    override fun onBindItemViewHolder(viewHolder: RecyclerView.ViewHolder, i: Int) {
        val data = mData[i]
        val name = data.nameResId
        val image = data.normalIconResId
        val imageSelected = data.selectedIconResId
        val id = data.itemKey
        val holder = viewHolder as TagViewHolder

        holder.titleView.text = context.resources.getString(name)
        // The selected row shows selectedIconResId only while isUseSelectedPic is set, and the
        // normal icon otherwise. Either way the icon is tinted with SRC_IN, so its opaque pixels
        // take the main color.
        if (i == selectedPosition) {
            val icon = ResourceUtils.getDrawable(if (isUseSelectedPic) imageSelected else image)
            icon?.setColorFilter(ResourceUtils.getColor(R.color.main_color_tone), PorterDuff.Mode.SRC_IN)

            holder.imageView.setImageDrawable(icon)
            holder.titleView.setTextColor(context.resources.getColor(R.color.main_color_tone))
            holder.circleView.background = context.resources.getDrawable(R.drawable.collage_bottom_tag_item_bg1)
        } else {
            // Holders are reused, so the tint is cleared here in case the holder last showed the
            // selected row. An item whose itemKey is 5 shows its selected icon even when not
            // selected.
            var icon = ResourceUtils.getDrawable(if (id == 5) imageSelected else image)
            icon?.setColorFilter(null)
            holder.imageView.setImageDrawable(icon)
            holder.titleView.setTextColor(context.resources.getColor(R.color.default_text_color))
            holder.circleView.background = context.resources.getDrawable(R.drawable.collage_bottom_tag_item_bg)
        }
    }

    /**
     * Both positions are notified so the old row loses its highlight and the new one gains it. If
     * both are the same, that row is notified twice.
     */
    private fun changeSelectedState(position: Int) {
        val lastPosition = selectedPosition
        selectedPosition = position
        mClickPosition = position
        notifyItemChanged(lastPosition)
        notifyItemChanged(selectedPosition)
    }

    fun setSelectedPosition(position: Int) {
        selectedPosition = position
    }

    fun setIsUseSelectedPic(isUseSelectedPic: Boolean) {
        this.isUseSelectedPic = isUseSelectedPic
    }

    fun setOnItemListener(listener: OnItemClickListener) {
        this.onItemClickListener = listener
    }

    interface OnItemClickListener {
        fun onItemClick(position: Int, lastPosition: Int)
    }

    inner class TagViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        var newFlagView: ImageView = itemView.findViewById(R.id.newflag_view)
        var imageView: ImageView = itemView.findViewById(R.id.image_view)
        var circleView: TextView = itemView.findViewById(R.id.tv_circle)
        val titleView: TextView = itemView.findViewById(R.id.text_view)
        private val crownView: ImageView = itemView.findViewById(R.id.iv_crown)

        override fun onClick(v: View) {
            // The listener is told before any state changes, and receives the itemId of the
            // clicked item and of the last clicked item. With no listener set, a click changes
            // nothing.
            onItemClickListener?.let { onItemClickListener ->
                onItemClickListener.onItemClick(mData[adapterPosition].itemId, mData[mClickPosition].itemId)
                // Clicking a different tag resets it to the normal icon, while clicking the
                // current tag again toggles the icon variant. For example, after moving to a tag,
                // two more taps on it show the selected icon and then the normal icon.
                if (adapterPosition != mClickPosition) {
                    isChange = true
                    isUseSelectedPic = false
                } else {
                    isUseSelectedPic = !isUseSelectedPic
                }
                changeSelectedState(adapterPosition)
            }
        }

        init {
            itemView.setOnClickListener(this)
        }
    }
}
