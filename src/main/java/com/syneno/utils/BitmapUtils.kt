/*
 * Reads image files into bitmaps and resizes them to an exact width and height with filtering on,
 * so keeping the aspect ratio is up to the caller.
 */
package com.syneno.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory

/** Loads and sizes bitmaps. */
object BitmapUtils {
    /** The photo at [path] at its full size, or null when it cannot be read. */
    @JvmStatic
    fun loadBitmap(path: String): Bitmap? = BitmapFactory.decodeFile(path)

    @JvmStatic
    fun scaleBitmap(bitmap: Bitmap, width: Int, height: Int): Bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true)
}
