/*
 * The start, end and flags are plain fields, read and written by the database, ShapeStore and the
 * history. Drawing works in photo pixels and divides sizes by the zoom scale, so dots and lines
 * keep one size on screen. Every Point shares one static Paint, so each draw call sets the style,
 * colour and alpha it needs. equals is not overridden, so lists find a Point only by identity.
 */
package com.syneno.function.di.model;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * A point on the photo: a moving point travels from (x, y) to its end during the animation; a
 * fixed point (an anchor) holds the photo still. An inactive point is out of the picture.
 */
public class Point {
    /**
     * The dot radius at scale 1; the arrow head is three times this.
     */
    private static final float RADIUS = 8f;
    private static final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * 0 until the point's row is inserted.
     */
    private long id;
    private float x;
    private float y;
    private float endX;
    private float endY;
    private boolean fixed;
    private boolean active = true;
    private boolean selected;

    public Point(float x, float y, boolean fixed) {
        // The end starts at the start, so a new point has no motion until its end is set.
        this(x, y, x, y);
        this.fixed = fixed;
    }

    public Point(float x, float y, float endX, float endY) {
        this.x = x;
        this.y = y;
        this.endX = endX;
        this.endY = endY;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getEndX() {
        return endX;
    }

    public float getEndY() {
        return endY;
    }

    public void setEnd(float endX, float endY) {
        this.endX = endX;
        this.endY = endY;
    }

    public void setEndX(float endX) {
        this.endX = endX;
    }

    public void setEndY(float endY) {
        this.endY = endY;
    }

    public void setPosition(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public boolean isFixed() {
        return fixed;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public double distance(Point other) {
        return Math.hypot(x - other.x, y - other.y);
    }

    public boolean isNear(Point other, double range) {
        // Inclusive: a point exactly range away counts as near.
        return distance(other) <= range;
    }

    public boolean isNearPosition(float px, float py, float range) {
        return Math.hypot(x - px, y - py) <= range;
    }

    /** A dot, red for an anchor, white for a moving point, yellow when selected; scale keeps its screen size. */
    public void drawPoint(Canvas canvas, int alpha, float scale) {
        // The style is set every time because drawLine leaves the shared paint in stroke mode.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(selected ? Color.YELLOW : fixed ? Color.RED : Color.WHITE);
        paint.setAlpha(alpha);
        canvas.drawCircle(x, y, RADIUS / scale, paint);
    }

    /** The line to the end, with an arrow head when asked; the given paint, or a white one. */
    public void drawLine(Canvas canvas, int alpha, float scale, boolean arrow, Paint linePaint) {
        Paint p = linePaint != null ? linePaint : paint;
        // A given paint keeps its own colour; only the shared paint is turned white.
        if (linePaint == null) p.setColor(Color.WHITE);
        p.setAlpha(alpha);
        p.setStyle(Paint.Style.STROKE);
        // The stroke is 3 px on screen; at scale 2 that is 1.5 photo pixels.
        p.setStrokeWidth(3f / scale);
        canvas.drawLine(x, y, endX, endY, p);
        double length = Math.hypot(endX - x, endY - y);
        // A zero-length line has no direction, so it gets no head.
        if (arrow && length > 0) {
            double angle = Math.atan2(endY - y, endX - x);
            // Two strokes go back from the tip at ±0.5 rad. Pointing right at scale 1, each is 24
            // px long and ends about 21 px back and 11.5 px above or below the end.
            float head = 3 * RADIUS / scale;
            for (double side : new double[]{-0.5, 0.5}) {
                canvas.drawLine(endX, endY, (float) (endX - head * Math.cos(angle + side)),
                        (float) (endY - head * Math.sin(angle + side)), p);
            }
        }
    }
}
