/*
 * Sets the default bold typeface on title views and the default regular typeface on body views,
 * for any number of views per call, including none.
 */
package com.syneno.utils

import android.graphics.Typeface
import android.widget.TextView

/** The app's two text faces: bold for titles, regular for body text. */
object FontUtils {
    @JvmStatic
    fun applyTitleFont(vararg views: TextView) {
        views.forEach { it.typeface = Typeface.DEFAULT_BOLD }
    }

    @JvmStatic
    fun applyBodyFont(vararg views: TextView) {
        views.forEach { it.typeface = Typeface.DEFAULT }
    }
}
