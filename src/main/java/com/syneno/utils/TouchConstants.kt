package com.syneno.utils

import com.android.absbase.utils.DensityUtils

/** Touch distances of the sticker layer, in pixels. */
object TouchConstants {
    /** A finger moving less than this is still a tap. */
    @JvmField
    val TOUCH_SLOP = DensityUtils.dpToPx(6f).toFloat()

    /** How far outside a handle's radius a touch still hits it. */
    @JvmField
    val TOUCH_OFFSET = DensityUtils.dpToPx(8f).toFloat()
}
