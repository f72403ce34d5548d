package com.android.absbase.utils

import android.content.res.Resources

/**
 * Resolves the id by name under type "color". defPackage is the package that holds it.
 */
internal class GetColorByName(private val resources: Resources, val name: String, val defPackage: String) : () -> Int {
  override fun invoke(): Int = resources.getColor(resources.getIdentifier(name, "color", defPackage))
}
