/*
 * Holds original and temporary image paths, a scale factor and detected face points.
 */
package com.syneno.ui.fragment

import com.syneno.function.camera.feature.model.FacePoints

data class FaceDetectBean (var originalPath: String?, var tempPath: String?, var scaleFactor: Float, var facePoints: FacePoints?)
