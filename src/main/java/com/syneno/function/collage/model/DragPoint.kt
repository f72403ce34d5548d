/*
 * A plain holder for one border handle. Its fields are public Java fields, so callers read and
 * write them directly and nothing checks their values.
 */
package com.syneno.function.collage.model

/**
 * A border handle in pixels: the border's centre, its extent (width 0 for a vertical border,
 * height 0 for a horizontal one), direction 0 for horizontal, 1 for a border from bottom-left to
 * top-right, 2 otherwise, and the handle's turn in degrees.
 */
class DragPoint {
    @JvmField var direction = 0
    @JvmField var width = 0f
    @JvmField var height = 0f
    @JvmField var centerX = 0f
    @JvmField var centerY = 0f
    @JvmField var rotation = 0f
    @JvmField var slideOffset = 0f
}
