package com.android.absbase.utils

/**
 * Reads the dimension with this id as a truncated pixel offset, on each call.
 */
internal class GetDimensionPixelOffsetResource(val id: Int) : () -> Int {
  override fun invoke(): Int = ResourceUtils.resources.getDimensionPixelOffset(id)
}
