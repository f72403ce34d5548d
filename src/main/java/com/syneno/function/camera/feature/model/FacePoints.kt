/*
 * Holds one face's points as mutable Android points, all at (0, 0) until set; toPoint converts
 * OpenCV points into that type.
 */
package com.syneno.function.camera.feature.model

import android.graphics.Point

/**
 * A face's key points in the pixels of the photo it was found on: the eyes, the centre of the
 * mouth and the chin.
 */
class FacePoints {
    var eyeDistance: Int = 0
    var leftEye: Point = Point()
    var rightEye: Point = Point()
    var mouth: Point = Point()
    var chin: Point = Point()

    override fun toString(): String = "FacePoints(eyeDistance=$eyeDistance, leftEye=$leftEye, rightEye=$rightEye, mouth=$mouth, chin=$chin)"

    companion object {
        /**
         * Truncates each coordinate toward zero, so (12.9, -3.7) becomes (12, -3).
         */
        @JvmStatic
        fun toPoint(point: org.opencv.core.Point): Point = Point(point.x.toInt(), point.y.toInt())
    }
}
