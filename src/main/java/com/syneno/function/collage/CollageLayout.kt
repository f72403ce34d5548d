/*
 * Pairs a ratio with cells whose rects getRect returns by index; an index outside the array
 * throws.
 */
package com.syneno.function.collage

import android.graphics.RectF

/** A collage's cell rects (fractions 0..1 of the collage) and its width to height, as CollageView draws them. */
class CollageLayout(val ratio: Float, @JvmField val cell: CollageCell) {
    /** The cells' rects and the cell being worked on. */
    class CollageCell(val rects: Array<RectF>, val currentIndex: Int) {
        fun getRect(index: Int): RectF = rects[index]
    }
}
