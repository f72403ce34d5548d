/*
 * Computes a matrix that scales a video of videoSize within viewSize around the view's centre.
 */
package com.syneno.ui.view

import android.graphics.Matrix

/**
 * The TextureView transform that shows a video in a view of another size. The texture stretches
 * the video over the view; the matrix gives it back its own shape.
 */
class ScaleManager(private val viewSize: Size2, private val videoSize: Size2) {
    class Size2(val width: Int, val height: Int)

    enum class ScaleType {
        /** Covers the view, keeping the video's shape; the overflow is cut evenly. */
        CENTER_CROP
    }

    fun getScaleMatrix(type: ScaleType): Matrix {
        // The cover scale is the larger of the two view/video ratios. For a 1080x1920 view and a
        // 1920x1080 video, scale = max(0.5625, 1.778) = 1.778. The matrix is then
        // (1920*1.778/1080, 1080*1.778/1920) = (3.16, 1.0), so the width is cut evenly on both
        // sides.
        val scale = maxOf(viewSize.width.toFloat() / videoSize.width, viewSize.height.toFloat() / videoSize.height)
        return Matrix().apply {
            setScale(videoSize.width * scale / viewSize.width, videoSize.height * scale / viewSize.height,
                viewSize.width / 2f, viewSize.height / 2f)
        }
    }
}
