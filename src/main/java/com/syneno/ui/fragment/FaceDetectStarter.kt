/*
 * Function object that asks the camera fragment to run face detection on dstPath.
 */
package com.syneno.ui.fragment

internal class FaceDetectStarter(private val dstPath: String, private val fragment: CameraFragment) : () -> Unit {

    override fun invoke() {
        fragment.startFaceDetect(dstPath)
    }
}
