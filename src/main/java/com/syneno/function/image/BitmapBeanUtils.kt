/*
 * Builds a BitmapBean for a uri, stamped with the current time rather than the photo's own.
 */
package com.syneno.function.image

import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import com.syneno.bean.BitmapBean

object BitmapBeanUtils {
    /** A bean for the photo at [uri]; a file uri gives its path, a media store uri the file it names. */
    @JvmStatic
    fun fromUri(context: Context, uri: Uri): BitmapBean {
        val bean = BitmapBean()
        bean.uri = uri
        // The path is null when the query gives no cursor, no row or a null DATA value.
        bean.path = if (uri.scheme == "file") uri.path else
            context.contentResolver.query(uri, arrayOf(MediaStore.Images.Media.DATA), null, null, null)?.use {
                if (it.moveToFirst()) it.getString(0) else null
            }
        bean.time = System.currentTimeMillis()
        return bean
    }
}
