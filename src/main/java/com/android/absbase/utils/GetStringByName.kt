package com.android.absbase.utils

import android.content.res.Resources

/**
 * Resolves the id by name under type "string". defType is passed as the package name.
 */
internal class GetStringByName(private val resources: Resources, val name: String, val defType: String) : () -> String? {
  override fun invoke(): String? = resources.getString(resources.getIdentifier(name, "string", defType))
}
