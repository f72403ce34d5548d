package com.android.absbase.utils

import android.content.res.Resources

/**
 * Resolves the id by name under type "color". defType is passed as the package name.
 */
internal class GetColorByName(private val resources: Resources, val name: String, val defType: String) : () -> Int {
  override fun invoke(): Int = resources.getColor(resources.getIdentifier(name, "color", defType))
}
