/*
 * Animates a view turning about the Y axis between two angles while it moves along Z, using a
 * graphics Camera to build each frame's matrix. The Camera is made in initialize, so
 * applyTransformation draws nothing before that has run. The rotation is centered on the given
 * point because the matrix is shifted to the origin before the turn and back after it.
 */
package com.syneno.function.camera.animation

import android.graphics.Camera
import android.view.animation.Animation
import android.view.animation.Transformation

class Rotate3dAnimation(private val mFromDegrees: Float, private val mToDegrees: Float,
                        private val mCenterX: Float, private val mCenterY: Float, private val mDepthZ: Float, private val mReverse: Boolean) : Animation() {
    private var mCamera: Camera? = null
    override fun initialize(width: Int, height: Int, parentWidth: Int, parentHeight: Int) {
        super.initialize(width, height, parentWidth, parentHeight)
        mCamera = Camera()
    }

    override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
        // For example, 0 to 90 degrees at interpolatedTime 0.5 gives 45.
        val degree = mFromDegrees + (mToDegrees - mFromDegrees) * interpolatedTime
        val centerX = mCenterX
        val centerY = mCenterY
        val camera = mCamera
        if (camera != null) {
            val matrix = t.matrix
            camera.save()
            // With reverse set, depth grows from 0 to mDepthZ over the run; otherwise it shrinks
            // from mDepthZ to 0, and both give mDepthZ / 2 at the halfway point.
            if (mReverse) {
                camera.translate(0.0f, 0.0f, mDepthZ * interpolatedTime)
            } else {
                camera.translate(0.0f, 0.0f, mDepthZ * (1.0f - interpolatedTime))
            }
            camera.rotateY(degree)
            camera.getMatrix(matrix)
            camera.restore()
            matrix.preTranslate(-centerX, -centerY)
            matrix.postTranslate(centerX, centerY)
        }
    }

}
