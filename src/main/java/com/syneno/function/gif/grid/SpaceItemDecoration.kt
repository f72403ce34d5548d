/*
 * Adds a fixed 6 dp gap to the right of every item, the last one included, and nothing on the
 * other sides.
 */
package com.syneno.function.gif.grid

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.android.absbase.utils.DensityUtils

/** A gap after every item of a horizontal list. */
class SpaceItemDecoration : RecyclerView.ItemDecoration() {
    private val space = DensityUtils.dpToPx(6f)

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.right = space
    }
}
