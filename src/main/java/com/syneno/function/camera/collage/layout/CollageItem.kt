/*
 * Holds a layout's cell corners as given. The getter returns the same array rather than a copy, so
 * changes made through it alter the layout.
 */
package com.syneno.function.camera.collage.layout

/**
 * A camera collage layout: each cell's four corners (top left, top right, bottom right, bottom
 * left) as eight fractions of the frame, x then y; null for a layout without cells.
 */
class CollageItem(private val gridPoints: Array<FloatArray>?) {
    fun getGridPoints(): Array<FloatArray>? = gridPoints
}
