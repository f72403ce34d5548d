package com.android.absbase.utils

/**
 * Formats the string resource with the given arguments on each call.
 */
internal class GetFormattedString(private val id: Int, private val arg: Array<out Any>) : () -> String {
  override fun invoke(): String = ResourceUtils.resources.getString(id, *arg)
}
