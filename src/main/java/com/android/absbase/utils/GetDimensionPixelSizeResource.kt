package com.android.absbase.utils

/**
 * Reads the dimension with this id as a rounded pixel size, on each call.
 */
internal class GetDimensionPixelSizeResource(val id: Int) : () -> Int {
  override fun invoke(): Int = ResourceUtils.resources.getDimensionPixelSize(id)
}
