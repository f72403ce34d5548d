/*
 * Holds four mutable integers with no checks, so negative or oversized values pass through.
 * ImageProcessor clamps them when it turns a region into pixel indices.
 */
package com.syneno.function.camera.face.model;

/** A rectangle of a photo in its pixels: left, top, width and height. */
public class Region {
    public int x;
    public int y;
    public int width;
    public int height;

    public Region(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
