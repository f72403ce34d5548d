/*
 * Pairs a cell's corner points with a rule that reports a fixed turn and flips, and that owns one
 * DragOffset made with it.
 */
package com.syneno.function.collage.model

import android.graphics.PointF

/** One cell of a collage: its corners in fractions (0..1) of the collage, and how its photo sits in it. */
class CollageShape(@JvmField val points: List<PointF>, @JvmField val rule: CollageLayoutRule = CollageLayoutRule()) {
    /** The turn, flips and shift that the template gives the photo in its cell. */
    class CollageLayoutRule(private val rotation: Int = 0, private val flipHorizontal: Boolean = false,
                            private val flipVertical: Boolean = false) {
        private val offset = DragOffset()

        fun rotationDegrees(): Int = rotation

        fun dragOffset(): DragOffset = offset

        fun isFlipHorizontal(): Boolean = flipHorizontal

        fun isFlipVertical(): Boolean = flipVertical
    }

    /**
     * Copies the corners, so border moves on the copy leave this shape as it is; the rule, and
     * with it its DragOffset, is shared.
     */
    fun copy(): CollageShape = CollageShape(points.map { PointF(it.x, it.y) }, rule)
}
