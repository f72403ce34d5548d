/*
 * Reads typed values from the app's resources. Each lookup is handed to RunUtils.runCode together
 * with a fallback value: an empty string or array, zero, the given default color, or the given
 * fallback drawable. The Get resource classes in this package read through the same resources
 * field.
 */
package com.android.absbase.utils

import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.os.Build
import com.android.absbase.App

internal object ResourceUtils {
  /**
   * Fetched once, when the object is first used; getColor and getDrawable read
   * App.context.resources afresh instead.
   */
  val resources = App.context.resources

  @JvmStatic
  fun getString(id: Int): String {
    return RunUtils.runCode({ resources.getString(id) }, "")!!
  }

  @JvmStatic
  fun getTextArray(id: Int): Array<String> {
    return RunUtils.runCode({ resources.getStringArray(id) }, arrayOf<String>())!!
  }

  @JvmStatic
  fun getIntArray(id: Int): IntArray {
    return RunUtils.runCode({ resources.getIntArray(id) }, IntArray(0))!!
  }

  @JvmStatic
  fun getDimension(id: Int): Float {
    return RunUtils.runCode({ resources.getDimension(id) }, 0F)!!
  }

  @JvmStatic
  @JvmOverloads
  fun getColor(id: Int, defaultColor: Int = 0, theme: Resources.Theme? = null): Int {
    return RunUtils.runCode({
      // The theme is used only from API 23; older versions ignore it.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        App.context.resources.getColor(id, theme)
      else App.context.resources.getColor(id)
    }, defaultColor)!!
  }

  @JvmStatic
  @JvmOverloads
  fun getDrawable(id: Int, fallbackDrawable: Drawable? = null, theme: Resources.Theme? = null): Drawable? {
    return RunUtils.runCode({
      // The theme is used only from API 21; older versions ignore it.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        App.context.resources.getDrawable(id, theme)
      else App.context.resources.getDrawable(id)
    }, fallbackDrawable)
  }
}
