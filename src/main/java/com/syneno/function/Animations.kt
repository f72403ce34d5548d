/*
 * Groups the app's custom animations. ImageAnimation blends two matrices' nine values linearly,
 * and the Animation framework hands the blended matrix out through the Transformation on each
 * frame.
 */
package com.syneno.function

import android.graphics.Matrix
import android.view.animation.Animation
import android.view.animation.Transformation

/** The app's own animations. */
object Animations {
    /** Moves an image's matrix from a start matrix to an end matrix, value by value. */
    class ImageAnimation(start: Matrix, end: Matrix) : Animation() {
        /**
         * Values are copied out at construction or by the setters, so later changes to the passed
         * matrices do not reach the animation.
         */
        private val startValues = FloatArray(9)
        private val endValues = FloatArray(9)
        private val values = FloatArray(9)

        init {
            setStartMatrix(start)
            setEndMatrix(end)
        }

        fun setStartMatrix(matrix: Matrix) {
            matrix.getValues(startValues)
        }

        fun setEndMatrix(matrix: Matrix) {
            matrix.getValues(endValues)
        }

        override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
            // Each of the nine entries is blended on its own: halfway from a scale of 1 to a scale
            // of 3 gives 2. Rotation entries are blended the same way, so the matrices in between
            // need not be pure rotations.
            for (i in values.indices) values[i] = startValues[i] + (endValues[i] - startValues[i]) * interpolatedTime
            t.matrix.setValues(values)
        }
    }
}
