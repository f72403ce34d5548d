/*
 * Loads a color state list by id, passing the theme through on API 23 and up.
 */
package com.android.absbase.utils

import android.content.res.ColorStateList
import android.content.res.Resources
import android.os.Build
import com.android.absbase.App

internal class GetColorStateListResource(val id: Int, val theme: Resources.Theme?) : () -> ColorStateList? {
  override fun invoke(): ColorStateList? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
    App.context.resources.getColorStateList(id, theme)
  } else {
    // Older API levels have no themed overload, so the theme is ignored here.
    App.context.resources.getColorStateList(id)
  }
}
