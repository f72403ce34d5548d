package com.android.absbase.utils

/**
 * Reads the text resource by id, keeping any styling spans, on each call.
 */
internal class GetTextResource(val id: Int) : () -> CharSequence? {
  override fun invoke(): CharSequence? = ResourceUtils.resources.getText(id)
}
