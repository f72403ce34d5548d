/*
 * One shared instance gathers entries in a pending list until commit turns them into a step headed
 * by the current tool index; clear empties both lists. Entries are of mixed kinds: a Point copy, a
 * Pair of a point and a flag, or a Triple used both for point lists and for mask bitmaps. Readers
 * must therefore check the element types.
 */
package com.syneno.function.di.render

import android.graphics.Bitmap
import com.syneno.function.di.model.Point

/**
 * The editing steps of the open project as they happen: points added, moved and removed, and
 * mask strokes (before and after), grouped into steps by [commit], with the tool each was made in.
 */
class HistoryController private constructor() {
    private val steps = ArrayList<List<Any?>>()
    private val pending = ArrayList<Any?>()
    private var tool = 0

    /** A point as it was before a drag or removal. */
    fun savePoint(point: Point) {
        // Only the start and end are copied, so the copy has id 0 and is never an anchor.
        pending.add(Point(point.x, point.y, point.endX, point.endY))
    }

    fun addPoints(points: List<Point>, added: Boolean) = addPoints(points, added, false)

    /** [last]: the stroke is complete. */
    fun addPoints(points: List<Point>, added: Boolean, last: Boolean) {
        pending.add(Triple(ArrayList(points), added, last))
    }

    fun addPoint(point: Point?, added: Boolean) {
        pending.add(point to added)
    }

    fun addMask(before: Bitmap?, after: Bitmap?, painted: Boolean) {
        pending.add(Triple(before, after, painted))
    }

    fun commit() {
        // A commit with nothing pending still adds a step holding only the tool.
        steps.add(listOf(tool) + pending)
        pending.clear()
    }

    fun clear() {
        steps.clear()
        pending.clear()
    }

    fun updateTool(position: Int) {
        tool = position
    }

    companion object {
        private val instance = HistoryController()

        @JvmStatic
        fun getInstance(): HistoryController = instance
    }
}
