/*
 * Builds one weighted, equal-width tab per TabItem from itemLayoutId. That layout must contain
 * tab_icon and tab_divider. The layout id, highlighting and divider settings are read while
 * building and checking, so they must be set before setData to take effect. The checked index
 * survives a new setData, clamped to the new size.
 */
package com.syneno.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import com.syneno.R

/**
 * A row of icon tabs, one checked at a time. A tap checks its tab and tells the listener; with
 * highlighting on, the checked icon takes the selected colour.
 */
class BottomTabView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    class TabItem {
        var iconRes = 0
    }

    interface TabClickListener {
        fun onItemClick(position: Int, item: TabItem)
    }

    private var itemLayoutId = R.layout.item_bottom_tab
    private var highlight = false
    private var dividerVisibility = View.GONE
    private var listener: TabClickListener? = null
    /**
     * Index of the checked tab. It is -1 after setData with an empty list, which leaves no tab
     * selected.
     */
    private var checked = 0

    fun setItemLayoutId(layoutId: Int) {
        itemLayoutId = layoutId
    }

    fun setImageViewHighlight(highlight: Boolean) {
        this.highlight = highlight
    }

    /** The dividers between tabs; the first tab has none. */
    fun setDividerVisibility(visibility: Int) {
        dividerVisibility = visibility
    }

    fun setOnItemClickListener(listener: TabClickListener?) {
        this.listener = listener
    }

    fun setData(items: ArrayList<TabItem>) {
        // Replaces all tabs, so setData can be called again with a new list.
        removeAllViews()
        items.forEachIndexed { i, item ->
            val view = LayoutInflater.from(context).inflate(itemLayoutId, this, false)
            view.findViewById<ImageView>(R.id.tab_icon).setImageResource(item.iconRes)
            // With dividers on, tabs 1..n-1 show one on their left edge.
            view.findViewById<View>(R.id.tab_divider).visibility = if (i == 0) View.GONE else dividerVisibility
            view.setOnClickListener {
                // The tab is checked before the listener runs, so the listener already sees the
                // new state.
                setChecked(i)
                listener?.onItemClick(i, item)
            }
            // Width 0 with weight 1 gives every tab an equal share of the row.
            addView(view, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
        }
        // Keeps the previous choice when it still exists. For example, checked 3 with 2 new items
        // gives 1.
        setChecked(minOf(checked, items.size - 1))
    }

    fun setChecked(index: Int) {
        checked = index
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            child.isSelected = i == index
            // Without highlighting only isSelected changes, and the icon tint is left alone.
            if (highlight) {
                val color = if (i == index) R.color.edit_bottom_select_color else R.color.edit_bottom_unselect_color
                child.findViewById<ImageView>(R.id.tab_icon).setColorFilter(resources.getColor(color))
            }
        }
    }
}
