/*
 * Keeps each cell as corner points in fractions and finds the inner borders once, at construction.
 * moveBorder shifts the very point objects the cells hold, together with the border ends, so it
 * changes this collage in place; copy() gives a collage with its own points and borders. bounds,
 * path and dragPoints scale to pixels for drawing.
 */
package com.syneno.function.collage.model

import android.graphics.Path
import android.graphics.PointF
import android.graphics.RectF
import com.syneno.function.collage.GeometryUtils
import com.syneno.function.collage.geometry.LineSegment

/**
 * A template's cells and the inner borders between them, in fractions (0..1) of the collage. A
 * border moves with every cell corner and border end on it; no cell gets thinner than [MIN_CELL].
 */
class Collage(@JvmField val shapes: List<CollageShape>) {
    @JvmField
    val borders: List<LineSegment> = findBorders()

    fun copy(): Collage = Collage(shapes.map { it.copy() })

    /** The cell's bounding box in a collage of w x h pixels. */
    fun bounds(index: Int, w: Float, h: Float): RectF {
        val points = shapes[index].points
        return RectF(points.minOf { it.x } * w, points.minOf { it.y } * h, points.maxOf { it.x } * w, points.maxOf { it.y } * h)
    }

    /**
     * The cell's outline in a collage of w x h pixels, moved in by gap from every side (so cells
     * are 2 * gap apart and gap from the edge), its corners rounded by radius.
     */
    fun path(index: Int, w: Float, h: Float, gap: Float, radius: Float): Path {
        val corners = shapes[index].points.map { PointF(it.x * w, it.y * h) }
        // The corners' average decides which way each side is moved in.
        val cx = corners.sumOf { it.x.toDouble() }.toFloat() / corners.size
        val cy = corners.sumOf { it.y.toDouble() }.toFloat() / corners.size
        // each side moved gap towards the centre; the new corners are where neighbouring sides cross
        val sides = corners.indices.map { i ->
            val a = corners[i]
            val b = corners[(i + 1) % corners.size]
            val length = Math.hypot((b.x - a.x).toDouble(), (b.y - a.y).toDouble()).toFloat()
            // For the side (0,0)-(100,0) and gap 5 the normal is (0, 5), which points towards a
            // centre at (50, 50) and so is kept.
            var nx = (a.y - b.y) / length * gap
            var ny = (b.x - a.x) / length * gap
            if ((cx - a.x) * nx + (cy - a.y) * ny < 0) {
                nx = -nx
                ny = -ny
            }
            LineSegment(a.x + nx, a.y + ny, b.x + nx, b.y + ny)
        }
        // A 100 x 100 square with gap 5 gets corners (5,5), (95,5), (95,95) and (5,95).
        val inset = sides.indices.map { i -> GeometryUtils.intersect(sides[(i + sides.size - 1) % sides.size], sides[i])!! }
        val path = Path()
        inset.forEachIndexed { i, p ->
            val before = inset[(i + inset.size - 1) % inset.size]
            val after = inset[(i + 1) % inset.size]
            // Half of each neighbouring edge caps r so that two curves never overlap: radius 20 on
            // an edge of 30 becomes 15.
            val r = minOf(radius, distance(p, before) / 2, distance(p, after) / 2)
            val from = toward(p, before, r)
            if (i == 0) path.moveTo(from.x, from.y) else path.lineTo(from.x, from.y)
            val to = toward(p, after, r)
            // The corner is the control point, so radius 0 gives sharp corners.
            path.quadTo(p.x, p.y, to.x, to.y)
        }
        path.close()
        return path
    }

    private fun distance(a: PointF, b: PointF): Float = Math.hypot((b.x - a.x).toDouble(), (b.y - a.y).toDouble()).toFloat()

    private fun toward(from: PointF, to: PointF, length: Float): PointF {
        val d = distance(from, to)
        // Coincident points give back a copy instead of dividing by zero.
        return if (d == 0f) PointF(from.x, from.y) else PointF(from.x + (to.x - from.x) * length / d, from.y + (to.y - from.y) * length / d)
    }

    /**
     * Moves a border by delta (a fraction of the collage): a horizontal border up or down, any
     * other border sideways. The move stops where a cell on either side would get thinner than
     * [MIN_CELL]. Returns the move made.
     */
    fun moveBorder(index: Int, delta: Float): Float {
        val line = borders[index]
        val alongY = line.isHorizontal()
        fun axis(p: PointF) = if (alongY) p.y else p.x
        val moving = shapes.flatMap { shape -> shape.points.filter { line.contains(it.x, it.y, EPSILON) } }
        var low = -Float.MAX_VALUE
        var high = Float.MAX_VALUE
        for (shape in shapes) {
            // Identity, not equality, picks the corners that move, so only the objects found on
            // the border move.
            val moved = shape.points.filter { p -> moving.any { it === p } }
            for (m in moved) for (s in shape.points) {
                if (moved.any { it === s }) continue
                // For a vertical border at 0.5 with this cell's far corners at 0, low = 0 + 0.05 -
                // 0.5 = -0.45; far corners at 1 give high 0.45, so a delta of 0.6 becomes 0.45.
                if (axis(s) < axis(m) - EPSILON) low = maxOf(low, axis(s) + MIN_CELL - axis(m))
                if (axis(s) > axis(m) + EPSILON) high = minOf(high, axis(s) - MIN_CELL - axis(m))
            }
        }
        // Crossed limits mean no move keeps every cell at MIN_CELL, so nothing moves.
        val move = if (low > high) 0f else delta.coerceIn(low, high)
        // Found before anything moves, because this border is itself in borders and moves below;
        // other borders ending on it move that end too.
        val ends = borders.map { b -> Pair(line.contains(b.x1, b.y1, EPSILON), line.contains(b.x2, b.y2, EPSILON)) }
        // A slanted border moves in x only and keeps its slant.
        moving.forEach { if (alongY) it.y += move else it.x += move }
        borders.forEachIndexed { i, b ->
            if (ends[i].first) if (alongY) b.y1 += move else b.x1 += move
            if (ends[i].second) if (alongY) b.y2 += move else b.x2 += move
        }
        return move
    }

    /** A handle for each border in a collage of w x h pixels. */
    fun dragPoints(w: Float, h: Float): List<DragPoint> = borders.map { b ->
        DragPoint().apply {
            centerX = (b.x1 + b.x2) / 2 * w
            centerY = (b.y1 + b.y2) / 2 * h
            width = Math.abs(b.x2 - b.x1) * w
            height = Math.abs(b.y2 - b.y1) * h
            // A product below zero means the border climbs to the right on screen; vertical
            // borders give zero, so they get direction 2 and no rotation.
            val rising = (b.x2 - b.x1) * (b.y2 - b.y1) < 0
            direction = if (b.isHorizontal()) 0 else if (rising) 1 else 2
            if (!b.isHorizontal() && !b.isVertical()) {
                // The angle is measured from the vertical: the split (0.6, 0)-(0.4, 1) at 100 x
                // 100 has width 20 and height 100, and turns about 11.3 degrees.
                val degrees = Math.toDegrees(Math.atan((width / height).toDouble())).toFloat()
                rotation = if (rising) degrees else -degrees
            }
        }
    }

    /** The cell sides that are not on the collage's edge, joined where they continue each other. */
    private fun findBorders(): List<LineSegment> {
        val lines = ArrayList<LineSegment>()
        for (shape in shapes) {
            val p = shape.points
            for (i in p.indices) {
                val a = p[i]
                val b = p[(i + 1) % p.size]
                // Sides along any edge of the unit square are dropped, leaving only inner sides.
                val onEdge = listOf(0f, 1f).any { e -> (near(a.x, e) && near(b.x, e)) || (near(a.y, e) && near(b.y, e)) }
                if (!onEdge) lines.add(LineSegment(a.x, a.y, b.x, b.y))
            }
        }
        var joined = true
        // One join per pass, then a rescan from the start; this merges the two copies of a shared
        // side, and collinear pieces, into one border.
        while (joined) {
            joined = false
            loop@ for (i in lines.indices) for (j in i + 1 until lines.size) {
                val union = join(lines[i], lines[j]) ?: continue
                lines[i] = union
                lines.removeAt(j)
                joined = true
                break@loop
            }
        }
        return lines
    }

    /** The segment covering both, when they lie on one line and touch or overlap. */
    private fun join(a: LineSegment, b: LineSegment): LineSegment? {
        val dx = a.x2 - a.x1
        val dy = a.y2 - a.y1
        val length = Math.hypot(dx.toDouble(), dy.toDouble()).toFloat()
        fun offLine(x: Float, y: Float) = Math.abs((x - a.x1) * dy - (y - a.y1) * dx) / length > EPSILON
        if (offLine(b.x1, b.y1) || offLine(b.x2, b.y2)) return null
        fun along(x: Float, y: Float) = ((x - a.x1) * dx + (y - a.y1) * dy) / length
        val ends = listOf(0f, length, along(b.x1, b.y1), along(b.x2, b.y2))
        val bLow = minOf(ends[2], ends[3])
        val bHigh = maxOf(ends[2], ends[3])
        // Ends are measured along a from its start: (0.5, 0)-(0.5, 0.5) and (0.5, 0.5)-(0.5, 1)
        // touch at 0.5 and join into (0.5, 0)-(0.5, 1).
        if (bLow > length + EPSILON || bHigh < -EPSILON) return null
        val low = ends.minOrNull()!! / length
        val high = ends.maxOrNull()!! / length
        return LineSegment(a.x1 + dx * low, a.y1 + dy * low, a.x1 + dx * high, a.y1 + dy * high)
    }

    private fun near(a: Float, b: Float) = Math.abs(a - b) < EPSILON

    companion object {
        /** The thinnest a cell may get, as a fraction of the collage. */
        const val MIN_CELL = 0.05f
        private const val EPSILON = 1e-4f
    }
}
