/*
 * Reads the boolean resource with this id on each call.
 */
package com.android.absbase.utils

internal class GetBooleanResource(val id: Int) : () -> Boolean {
  override fun invoke(): Boolean = ResourceUtils.resources.getBoolean(id)
}
