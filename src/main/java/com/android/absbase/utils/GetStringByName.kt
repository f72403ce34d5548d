package com.android.absbase.utils

import android.content.res.Resources

/**
 * Resolves the id by name under type "string". defPackage is the package that holds it.
 */
internal class GetStringByName(private val resources: Resources, val name: String, val defPackage: String) : () -> String? {
  override fun invoke(): String? = resources.getString(resources.getIdentifier(name, "string", defPackage))
}
