/*
 * Holds a mutable x, y pixel shift; set overwrites both together.
 */
package com.syneno.function.collage.model

/** A shift in pixels. */
class DragOffset {
    @JvmField var x = 0f
    @JvmField var y = 0f

    fun set(dx: Float, dy: Float) {
        x = dx
        y = dy
    }
}
