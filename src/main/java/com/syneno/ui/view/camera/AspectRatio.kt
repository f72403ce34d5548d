/*
 * Each shape pairs a label with a width/height value. CameraFragment makes one button per value in
 * declaration order, and its crop treats -1 as no crop.
 */
package com.syneno.ui.view.camera

/** A photo shape the camera offers: its label and width / height, -1 for the full picture. */
enum class AspectRatio(private val label: String, private val ratioValue: Float) {
    /**
     * The values are width/height: 3:4 is 0.75 and 9:16 is 0.5625.
     */
    FULL("Full", -1f), SQUARE("1:1", 1f), THREE_FOUR("3:4", 0.75f), NINE_SIXTEEN("9:16", 0.5625f);

    fun getLabel(): String = label

    fun getRatioValue(): Float = ratioValue
}
