/*
 * A RecyclerView fixed to a horizontal linear layout, with helpers for padding on both ends and
 * for jumping to an item.
 */
package com.syneno.ui.view

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/** A list that scrolls sideways. */
class HorizontalRecyclerView(context: Context, attrs: AttributeSet?) : RecyclerView(context, attrs) {
    init {
        layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        // Items can scroll through the padding rather than being clipped at it, so the padding is
        // visible only at the ends.
        clipToPadding = false
    }

    /** The same space before the first item and after the last. */
    fun setPadding(padding: Int) {
        setPadding(padding, paddingTop, padding, paddingBottom)
    }

    fun setSelection(position: Int) {
        // Jumps without animation.
        scrollToPosition(position)
    }
}
