/*
 * Gives a whole-number aspect pair's float ratio; for example, 4:3 gives 1.333.
 */
package com.syneno.function.collage.model

/** A collage's width to height, as whole numbers (4:3). */
class TemplateRatio(@JvmField val width: Int, @JvmField val height: Int) {
    fun value(): Float = width.toFloat() / height
}
