/*
 * Saves a bitmap as JPEG; errors opening the file propagate as exceptions, and the result of
 * compress is not returned.
 */
package com.syneno.media

import android.graphics.Bitmap
import java.io.File
import java.io.FileOutputStream

/** Writes bitmaps to files. */
object ImageSaver {
    /** Saves [bitmap] as a JPEG of [quality] (0 to 100) at [path], making its folder. */
    @JvmStatic
    fun saveBitmap(bitmap: Bitmap, path: String, quality: Int) {
        File(path).parentFile?.mkdirs()
        FileOutputStream(path).use { bitmap.compress(Bitmap.CompressFormat.JPEG, quality, it) }
    }
}
