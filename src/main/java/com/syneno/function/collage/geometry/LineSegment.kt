/*
 * The ends are mutable, and isHorizontal and isVertical compare exactly.
 */
package com.syneno.function.collage.geometry

/** A straight segment from (x1, y1) to (x2, y2). */
class LineSegment(var x1: Float, var y1: Float, var x2: Float, var y2: Float) {
    fun isHorizontal(): Boolean = y1 == y2

    fun isVertical(): Boolean = x1 == x2

    /** Whether (x, y) lies on the segment, within [tolerance] of it. */
    fun contains(x: Float, y: Float, tolerance: Float): Boolean {
        val dx = x2 - x1
        val dy = y2 - y1
        val lengthSquared = dx * dx + dy * dy
        // t is the nearest point along the segment, clamped to its ends: for (0,0)-(10,0) and the
        // point (12, 0.5) it clamps 1.2 to 1, giving a distance of about 2.06.
        val t = if (lengthSquared == 0f) 0f else (((x - x1) * dx + (y - y1) * dy) / lengthSquared).coerceIn(0f, 1f)
        return Math.hypot((x1 + t * dx - x).toDouble(), (y1 + t * dy - y).toDouble()) <= tolerance
    }
}
