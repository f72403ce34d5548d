/*
 * The width is read once, on first use, and never refreshed.
 */
package com.syneno.function.common

import com.android.absbase.App

/** The screen's size in pixels. */
object ScreenSize {
    @JvmField
    val WIDTH: Int = App.context.resources.displayMetrics.widthPixels
}
