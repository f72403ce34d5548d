/*
 * Keeps one shared instance, made with the class, that holds the latest face points, landmarks and
 * face parameters; getInstance returns it whatever context it is given.
 */
package com.syneno.function.camera.feature

import android.content.Context
import com.syneno.function.camera.feature.model.FaceParams
import com.syneno.function.camera.feature.model.FacePoints

/** Holds the face found on the current photo: the tasks write it, the age warp reads it. */
class FaceManager private constructor() {
    @Volatile
    var facePoints: FacePoints? = null
    @Volatile
    var landmarks: IntArray? = null
    val faceParams = FaceParams()

    companion object {
        private val instance = FaceManager()

        @JvmStatic
        fun getInstance(context: Context?): FaceManager = instance
    }
}
