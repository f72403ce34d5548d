/*
 * Both fields are mutable, and points stays null until a task sets it.
 */
package com.syneno.function.camera.feature.model

/** A face task's outcome: status 1 with the points, or the error status (0 until one is set). */
class TaskResult {
    var status: Int = 0
    var points: FacePoints? = null
}
