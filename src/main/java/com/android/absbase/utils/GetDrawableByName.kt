package com.android.absbase.utils

import android.content.res.Resources
import android.graphics.drawable.Drawable

/**
 * Resolves the id by name under type "drawable". defType is passed as the package name.
 */
internal class GetDrawableByName(private val resources: Resources, val name: String, val defType: String) : () -> Drawable? {
  override fun invoke(): Drawable? = resources.getDrawable(resources.getIdentifier(name, "drawable", defType))
}
