/*
 * Generates the built-in templates for a photo count. forCount builds cell lists from the rect,
 * columns and rows helpers over the unit square and wraps each list in a Collage. totalCount and
 * position start at 0.
 */
package com.syneno.function.collage.model

import android.graphics.PointF

/**
 * One layout of the template strip. Type 1 lays out several photos in the strip's ratio; type 2
 * is one photo in the template's own ratio.
 */
class CollageTemplate(private val type: Int, @JvmField val collage: Collage, @JvmField val ratio: TemplateRatio?) {
    var totalCount = 0
    var position = 0

    fun isType(type: Int): Boolean = this.type == type

    /** Every built-in template is free. */
    fun isPremium(): Boolean = false

    companion object {
        private val ratios = listOf(TemplateRatio(1, 1), TemplateRatio(4, 5), TemplateRatio(3, 4),
            TemplateRatio(9, 16), TemplateRatio(4, 3), TemplateRatio(16, 9))

        /**
         * The templates for a number of photos: the crop ratios for one photo; for 2..9 photos
         * columns, rows, a grid and one big cell with the rest beside it (two photos: a slanted
         * split). More than nine photos get the templates for nine.
         */
        @JvmStatic
        fun forCount(count: Int): ArrayList<CollageTemplate> {
            // Counts of zero or below also land here, giving six single-cell templates, one per
            // ratio.
            if (count <= 1) return ArrayList(ratios.map { CollageTemplate(2, Collage(listOf(rect(0f, 0f, 1f, 1f))), it) })
            val n = minOf(count, 9)
            val layouts = arrayListOf(columns(n, 0f, 0f, 1f, 1f), rows(n, 0f, 0f, 1f, 1f))
            // Grid rows hold perRow cells each and the last row holds the rest: 5 photos give
            // perRow 3 and two rows of 3 and 2, while 4 photos give 2 x 2.
            val perRow = Math.ceil(Math.sqrt(n.toDouble())).toInt()
            val rowCount = (n + perRow - 1) / perRow
            // Two photos give one row, the same as the columns layout, so no grid is added.
            if (rowCount > 1) {
                layouts.add((0 until rowCount).flatMap { row ->
                    val cells = if (row < rowCount - 1) perRow else n - perRow * (rowCount - 1)
                    columns(cells, 0f, row.toFloat() / rowCount, 1f, (row + 1f) / rowCount)
                })
            }
            if (n == 2) {
                layouts.add(listOf(
                    CollageShape(listOf(PointF(0f, 0f), PointF(0.6f, 0f), PointF(0.4f, 1f), PointF(0f, 1f))),
                    CollageShape(listOf(PointF(0.6f, 0f), PointF(1f, 0f), PointF(1f, 1f), PointF(0.4f, 1f)))))
            } else {
                // The left half is the big cell; 3 photos give it plus two rows on the right.
                layouts.add(listOf(rect(0f, 0f, 0.5f, 1f)) + rows(n - 1, 0.5f, 0f, 1f, 1f))
            }
            return ArrayList(layouts.map { CollageTemplate(1, Collage(it), null) })
        }

        private fun rect(l: Float, t: Float, r: Float, b: Float) =
            CollageShape(listOf(PointF(l, t), PointF(r, t), PointF(r, b), PointF(l, b)))

        /**
         * Cell i starts at l + (r - l) * i / n, so 3 columns over 0..1 start at 0, 1/3 and 2/3.
         */
        private fun columns(n: Int, l: Float, t: Float, r: Float, b: Float) =
            (0 until n).map { rect(l + (r - l) * it / n, t, l + (r - l) * (it + 1) / n, b) }

        private fun rows(n: Int, l: Float, t: Float, r: Float, b: Float) =
            (0 until n).map { rect(l, t + (b - t) * it / n, r, t + (b - t) * (it + 1) / n) }
    }
}
