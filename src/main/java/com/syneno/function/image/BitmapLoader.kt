/*
 * Holds the editors' bitmap helpers: time-stamped file names, cropping copies, and a save that
 * writes the file and only then asks MediaScanner to index it.
 */
package com.syneno.function.image

import android.content.Context
import android.graphics.Bitmap
import com.syneno.utils.MediaScanner
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Loads, copies and saves the editors' bitmaps. */
object BitmapLoader {
    /** The longest side, in pixels, that an editor works at. */
    const val MAX_SIZE = 2048

    /** A file name (without extension) from a time in ms. */
    @JvmStatic
    fun fileNameFor(time: Long): String = SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(Date(time))

    /** The width × height part of [bitmap] from (offset, offset), filtered when scaled. */
    @JvmStatic
    fun copy(bitmap: Bitmap, offset: Int, width: Int, height: Int, filter: Boolean): Bitmap =
        Bitmap.createBitmap(bitmap, offset, offset, width, height, null, filter)

    /**
     * Writes [bitmap] to dir/name (PNG for a ".png" name, else JPEG) and adds it to the media store,
     * which then calls [listener]; false when it could not be written.
     */
    @JvmStatic
    fun save(context: Context, bitmap: Bitmap, dir: String, name: String, listener: MediaScanner.OnScanCompletedListener): Boolean {
        val file = File(dir, name)
        file.parentFile?.mkdirs()
        // Matched without regard to case, so a.PNG is saved as PNG; the quality of 95 matters for
        // JPEG only, since PNG is lossless.
        val format = if (name.endsWith(".png", true)) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG
        val written = try {
            // written is what compress returns, false when encoding fails. An IOException opening
            // or writing the file also gives false, and only a true result starts the scan.
            file.outputStream().use { bitmap.compress(format, 95, it) }
        } catch (e: java.io.IOException) {
            false
        }
        if (written) MediaScanner.scanFile(context, file, true, false, 0, listener)
        return written
    }
}
