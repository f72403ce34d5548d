/*
 * Loads a drawable by id for a given screen density, picking the call that the running API level
 * supports.
 */
package com.android.absbase.utils

import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.os.Build
import com.android.absbase.App

internal class GetDrawableForDensity(private val id: Int, private val density: Int, private val theme: Resources.Theme?, private val default: Drawable?) : () -> Drawable? {
  override fun invoke(): Drawable? = when {
    Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP -> {
      App.context.resources.getDrawableForDensity(id, density, theme)
    }
    // On API 15 to 20 the theme is dropped; below 15 no lookup happens and the given default
    // drawable is returned as is.
    Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 -> {
      App.context.resources.getDrawableForDensity(id, density)
    }
    else -> default
  }
}
