package com.syneno.function.image

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import com.syneno.bean.BitmapBean

object BitmapBeanUtils {
    /** A bean for the image at [uri]; its path is the file's, looked up in the media store for a content uri. */
    @JvmStatic
    fun fromUri(context: Context, uri: Uri): BitmapBean {
        val bean = BitmapBean()
        bean.uri = uri
        bean.path = if (uri.scheme == ContentResolver.SCHEME_CONTENT) {
            context.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)?.use {
                if (it.moveToFirst()) it.getString(0) else null
            }
        } else {
            uri.path
        }
        return bean
    }
}
