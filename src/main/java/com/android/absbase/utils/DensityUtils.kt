/*
 * Converts dp to whole pixels and sp to fractional pixels with the display metrics, falling back
 * to App.context when no context is given.
 */
package com.android.absbase.utils

import android.content.Context
import android.util.TypedValue
import com.android.absbase.App
import kotlin.math.roundToInt

/** Converts dp and sp to pixels with the screen's density. */
object DensityUtils {
    @JvmStatic
    fun dpToPx(dp: Float): Int = dpToPx(App.context, dp)

    /**
     * Rounds to the nearest pixel: at density 2.75, 10dp is 27.5 and becomes 28.
     */
    @JvmStatic
    fun dpToPx(context: Context?, dp: Float): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, (context ?: App.context).resources.displayMetrics).roundToInt()

    @JvmStatic
    fun spToPx(sp: Float): Float = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, App.context.resources.displayMetrics)

    @JvmStatic
    fun getScreenWidth(): Int = App.context.resources.displayMetrics.widthPixels
}
