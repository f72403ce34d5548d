/*
 * Serves as both point and vector. Every static operation returns a new instance and leaves its
 * arguments untouched, although x and y stay public and mutable.
 */
package com.syneno.function.camera.face.model;

/** A 2D point or vector with the few operations the face warp uses. */
public class Vec2 {
    public float x;
    public float y;

    public Vec2(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public static Vec2 point(float x, float y) {
        return new Vec2(x, y);
    }

    public static Vec2 add(Vec2 a, Vec2 b) {
        return new Vec2(a.x + b.x, a.y + b.y);
    }

    public static Vec2 subtract(Vec2 a, Vec2 b) {
        return new Vec2(a.x - b.x, a.y - b.y);
    }

    public static Vec2 scale(Vec2 v, float s) {
        return new Vec2(v.x * s, v.y * s);
    }

    /** The unit vector along v; a zero vector stays zero. */
    public static Vec2 normalize(Vec2 v) {
        float length = length(v);
        // The length is checked against exactly 0 before dividing; (3, 4) has length 5 and becomes
        // (0.6, 0.8).
        return length == 0 ? new Vec2(0, 0) : new Vec2(v.x / length, v.y / length);
    }

    public static Vec2 midpoint(Vec2 a, Vec2 b) {
        return new Vec2((a.x + b.x) / 2, (a.y + b.y) / 2);
    }

    /** v turned a quarter turn. */
    public static Vec2 perpendicular(Vec2 v) {
        // (1, 0) becomes (0, 1), a left turn when y points up.
        return new Vec2(-v.y, v.x);
    }

    public static float distance(Vec2 a, Vec2 b) {
        return length(subtract(a, b));
    }

    public static float length(Vec2 v) {
        return (float) Math.hypot(v.x, v.y);
    }

    /** The direction of v in radians. */
    public static float angle(Vec2 v) {
        // atan2 takes y first and returns −π to π: (0, 1) gives π/2 and (−1, 0) gives π.
        return (float) Math.atan2(v.y, v.x);
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ")";
    }
}
