/*
 * Holds two mutable integers; MeshWarper reads them as the size of one grid cell.
 */
package com.syneno.function.camera.face.model;

/** A width and height in pixels. */
public class ImageSize {
    public int width;
    public int height;

    public ImageSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
