/*
 * Handles the app's exported files. createOutputFile names a fresh time-stamped file in app
 * storage. copyToGallery copies an export into the storage folder under the prefixed name with the
 * extension of its type. scanFile inserts a file into the media store's image or video table and
 * reports the new uri to the listener.
 */
package com.syneno.utils

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import com.android.absbase.App
import com.syneno.function.gallery.ui.GalleryActivity
import com.syneno.function.image.BitmapLoader
import com.syneno.function.store.StoreManager
import java.io.File

/** Where the app saves its pictures, and how a saved file gets into the phone's media store. */
object MediaScanner {
    interface OnScanCompletedListener {
        fun onScanCompleted(path: String, uri: Uri?, mediaType: Int)
    }

    /** The app's folder. */
    @JvmStatic
    fun getSaveDir(): String = StoreManager.getInstance().getStorageDir().path

    /** A new file for an export of [kind] (3 an animation): in the app's cache, or its files when [keep]. */
    @JvmStatic
    fun createOutputFile(context: Context?, kind: Int, keep: Boolean): File {
        // A null context falls back to the application context.
        val ctx = context ?: App.context
        // The name carries the kind and the clock: kind 3 at 1000 ms gives export_3_1000.
        return File(if (keep) ctx.filesDir else ctx.cacheDir, "export_${kind}_${System.currentTimeMillis()}")
    }

    /** Copies an export into the app's folder under a new name with the extension of [mime]. */
    @JvmStatic
    fun copyToGallery(context: Context, file: File, mime: String): File {
        // When the platform map has no extension for the type, the text after the slash is used,
        // so x/abc gives abc.
        val extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime) ?: mime.substringAfter('/')
        val target = File(getSaveDir(), FileNames.PREFIX + BitmapLoader.fileNameFor(System.currentTimeMillis()) + "." + extension)
        // The folder may not exist yet, and an existing target is overwritten.
        target.parentFile!!.mkdirs()
        file.copyTo(target, true)
        return target
    }

    /**
     * Adds [file] to the media store (its images or video table by its type) and reports its uri
     * with [mediaType]; [refresh] also tells the open gallery, and a [hidden] file is only reported.
     */
    @JvmStatic
    fun scanFile(context: Context, file: File, refresh: Boolean, hidden: Boolean, mediaType: Int, listener: OnScanCompletedListener) {
        var uri: Uri? = null
        if (!hidden) {
            val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase())
            // A lowercased extension that maps to a video/ type picks the video table; anything
            // else, unknown types included, goes to the images table.
            val table = if (mime?.startsWith("video/") == true) MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            uri = context.contentResolver.insert(table, ContentValues().apply {
                put(MediaStore.MediaColumns.DATA, file.path)
                put(MediaStore.MediaColumns.MIME_TYPE, mime)
            })
        }
        if (refresh) GalleryActivity.sendRefresh(context)
        // The listener is always called, with a null uri for a hidden file.
        listener.onScanCompleted(file.path, uri, mediaType)
    }
}
