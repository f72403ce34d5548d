package com.android.absbase.utils

import android.content.res.Resources
import android.graphics.drawable.Drawable

/**
 * Resolves the id by name under type "drawable". defPackage is the package that holds it.
 */
internal class GetDrawableByName(private val resources: Resources, val name: String, val defPackage: String) : () -> Drawable? {
  override fun invoke(): Drawable? = resources.getDrawable(resources.getIdentifier(name, "drawable", defPackage))
}
