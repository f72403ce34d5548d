/*
 * Stateless helpers on float coordinates: angles between points, a drag vector's quadrant and the
 * matching line direction, the box around four points, and where two infinite lines cross.
 */
package com.syneno.function.collage

import android.graphics.PointF
import android.graphics.RectF
import com.syneno.function.collage.geometry.LineSegment

/** Angles, quadrants, bounds and crossings of points and lines. */
object GeometryUtils {
    /** The unsigned angle in degrees (0..180) at (cx, cy) between the points p and q. */
    @JvmStatic
    fun getAngle(cx: Float, cy: Float, px: Float, py: Float, qx: Float, qy: Float): Double {
        val a = Math.atan2((py - cy).toDouble(), (px - cx).toDouble())
        val b = Math.atan2((qy - cy).toDouble(), (qx - cx).toDouble())
        // A span over 180 is measured the other way: p at 170 degrees and q at -170 differ by 340,
        // which is returned as 20.
        val degrees = Math.toDegrees(Math.abs(a - b))
        return if (degrees > 180) 360 - degrees else degrees
    }

    /**
     * The quadrant of a vector in screen coordinates (y grows downwards): 1 up-right, 2 up-left,
     * 3 down-left, 4 down-right. A vector on the horizontal axis counts as down.
     */
    @JvmStatic
    fun getQuadrant(dx: Float, dy: Float): Int = when {
        // dy < 0 is up on screen; straight up counts as quadrant 1, and (0, 0) as quadrant 4.
        dy < 0 -> if (dx >= 0) 1 else 2
        else -> if (dx < 0) 3 else 4
    }

    /**
     * The direction of a line in degrees (0..360, counterclockwise from +x with y upwards), picked
     * among its two directions by the quadrant it points into.
     */
    @JvmStatic
    fun getLineAngle(line: LineSegment, quadrant: Int): Double {
        // The absolute slope keeps base in 0..90; a vertical line divides by zero to infinity,
        // which gives 90. The line (0,0)-(1,1) in quadrant 3 gives 225.
        val base = Math.toDegrees(Math.atan(Math.abs(((line.y2 - line.y1) / (line.x2 - line.x1)).toDouble())))
        return when (quadrant) {
            1 -> base
            2 -> 180 - base
            3 -> 180 + base
            else -> 360 - base
        }
    }

    /** The smallest axis-aligned rect holding the four points ({x, y} each). */
    @JvmStatic
    fun getBoundingRect(a: FloatArray, b: FloatArray, c: FloatArray, d: FloatArray): RectF {
        val points = arrayOf(a, b, c, d)
        return RectF(points.minOf { it[0] }, points.minOf { it[1] }, points.maxOf { it[0] }, points.maxOf { it[1] })
    }

    /** Where the lines through two segments cross, or null when they are parallel. */
    @JvmStatic
    fun intersect(a: LineSegment, b: LineSegment): PointF? {
        // Zero for parallel or identical lines. (0,0)-(2,2) and (0,2)-(2,0) give d = -8, p = 0, q
        // = -4 and the crossing (1, 1).
        val d = (a.x1 - a.x2) * (b.y1 - b.y2) - (a.y1 - a.y2) * (b.x1 - b.x2)
        if (d == 0f) return null
        val p = a.x1 * a.y2 - a.y1 * a.x2
        val q = b.x1 * b.y2 - b.y1 * b.x2
        return PointF((p * (b.x1 - b.x2) - (a.x1 - a.x2) * q) / d, (p * (b.y1 - b.y2) - (a.y1 - a.y2) * q) / d)
    }
}
