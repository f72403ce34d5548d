package com.android.absbase.utils

/**
 * Reads the integer resource with this id on each call.
 */
internal class GetIntegerResource(val id: Int) : () -> Int {
  override fun invoke(): Int = ResourceUtils.resources.getInteger(id)
}
