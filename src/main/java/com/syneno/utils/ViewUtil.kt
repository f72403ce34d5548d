/*
 * Turns a view's on-screen position and size into a RectF; a 100x50 view at (10, 20) gives (10,
 * 20, 110, 70).
 */
package com.syneno.utils

import android.graphics.RectF
import android.view.View

object ViewUtil {
    /** The view's rect on the screen. */
    @JvmStatic
    fun getViewRect(view: View): RectF {
        val location = IntArray(2)
        view.getLocationOnScreen(location)
        return RectF(location[0].toFloat(), location[1].toFloat(),
                (location[0] + view.width).toFloat(), (location[1] + view.height).toFloat())
    }
}
