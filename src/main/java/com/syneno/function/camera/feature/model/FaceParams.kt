/*
 * Holds mutable face data set field by field; faceWidth is recomputed on each read, so an
 * eyeDistance of 60 gives 120.
 */
package com.syneno.function.camera.feature.model

import android.graphics.Point

/** The current photo's face as the screens use it; the face is taken as two eye distances wide. */
class FaceParams {
    var eyeDistance: Int = 0
    var leftEye: Point? = null
    var rightEye: Point? = null
    var mouth: Point? = null
    var chin: Point? = null

    val faceWidth: Float
        get() = eyeDistance * 2f
}
