/*
 * Helpers with no shared state. A null context falls back to App.context, and the EXIF rotation is
 * 0 when the photo can't be opened.
 */
package com.syneno.function.di.openglutil

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import com.android.absbase.App
import com.syneno.function.gallery.utils.VaultHelper
import java.io.File

/** Photo helpers of the animate editor. */
object ImageUtils {
    /** The largest power of two that keeps the decoded photo at least width × height. */
    @JvmStatic
    fun calculateInSampleSize(options: BitmapFactory.Options, width: Int, height: Int): Int {
        var sample = 1
        // The sample keeps doubling while both sides would still reach the target. For 4000 × 3000
        // toward 1000 × 1000 it gives 2, since at 4 the height would drop to 750.
        while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) sample *= 2
        return sample
    }

    /** How far the photo's EXIF says it is turned, in degrees. */
    @JvmStatic
    fun getRotationDegrees(uri: Uri, context: Context?): Int =
        VaultHelper.openImage(context ?: App.context, uri)?.use { ExifInterface(it).rotationDegrees } ?: 0

    /** Writes the project's photo to the app's files and returns its path. */
    @JvmStatic
    fun saveProjectImage(context: Context?, bitmap: Bitmap, name: String): String {
        // The folder is created if needed, and a file of the same name is overwritten.
        val file = File(File((context ?: App.context).filesDir, "projects").apply { mkdirs() }, "$name.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file.path
    }
}
