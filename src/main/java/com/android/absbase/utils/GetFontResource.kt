/*
 * Loads a font resource by id; below API 26, where Resources has no getFont, it yields null.
 */
package com.android.absbase.utils

import android.graphics.Typeface
import android.os.Build

internal class GetFontResource(val id: Int) : () -> Typeface? {
  override fun invoke(): Typeface? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
    ResourceUtils.resources.getFont(id)
  } else {
    null
  }
}
