/*
 * Builds the ripple foreground for the Ripple widgets; each call makes a new drawable, so no two
 * views share drawable state.
 */
package com.android.absbase.ui.widget

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.RippleDrawable

internal object Ripples {
    /** A grey ripple over the whole view. */
    fun create(): Drawable = RippleDrawable(ColorStateList.valueOf(0x33000000), null, ColorDrawable(Color.WHITE))
}
