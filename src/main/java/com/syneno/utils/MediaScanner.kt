package com.syneno.utils

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import com.syneno.function.gallery.ui.GalleryActivity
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

    /**
     * Adds [file] to the media store (its images or video table by its type) and reports its uri
     * with [mediaType]; [refresh] also tells the open gallery, and a [hidden] file is only reported.
     */
    @JvmStatic
    fun scanFile(context: Context, file: File, refresh: Boolean, hidden: Boolean, mediaType: Int, listener: OnScanCompletedListener) {
        var uri: Uri? = null
        if (!hidden) {
            val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase())
            val table = if (mime?.startsWith("video/") == true) MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            uri = context.contentResolver.insert(table, ContentValues().apply {
                put(MediaStore.MediaColumns.DATA, file.path)
                put(MediaStore.MediaColumns.MIME_TYPE, mime)
            })
        }
        if (refresh) GalleryActivity.sendRefresh(context)
        listener.onScanCompleted(file.path, uri, mediaType)
    }
}
