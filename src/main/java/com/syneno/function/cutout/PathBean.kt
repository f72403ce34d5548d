/*
 * Holds one drawn path with its stroke width and modes, plus mutable bounds and an edge flag that
 * default to zero and false.
 */
package com.syneno.function.cutout

import android.graphics.Path

data class PathBean(
        val path: Path,
        val paintWidth: Float,
        val editMode: String,
        var brushMode: String,
        var left: Float = 0f,
        var top: Float = 0f,
        var right: Float = 0f,
        var bottom: Float = 0f,
        var needEdge: Boolean = false
)
