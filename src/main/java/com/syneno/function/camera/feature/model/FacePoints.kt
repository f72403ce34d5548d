package com.syneno.function.camera.feature.model

import android.graphics.Point

/**
 * A face's key points in the pixels of the photo it was found on: the eyes, the chin, and the
 * "nose", which the tasks place at the centre of the mouth and the age warp reads as the mouth.
 */
class FacePoints {
    var eyeDistance: Int = 0
    var leftEye: Point = Point()
    var rightEye: Point = Point()
    var nose: Point = Point()
    var chin: Point = Point()

    override fun toString(): String = "FacePoints(eyeDistance=$eyeDistance, leftEye=$leftEye, rightEye=$rightEye, nose=$nose, chin=$chin)"

    companion object {
        @JvmStatic
        fun toPoint(point: org.opencv.core.Point): Point = Point(point.x.toInt(), point.y.toInt())
    }
}
