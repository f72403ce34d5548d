package com.syneno.function.camera

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.media.MediaScannerConnection
import android.net.Uri
import android.provider.MediaStore
import com.syneno.function.image.BitmapBeanUtils

/** Opens a camera for a photo, and keeps where the photo is written. */
object CameraHelper {
    private var photoUri: Uri? = null
    private var photoPath: String? = null

    @JvmStatic
    fun openCamera(activity: Activity, requestCode: Int) {
        openCamera(activity, requestCode, false)
    }

    /** The photo goes to a new media store entry. */
    @JvmStatic
    fun openCamera(activity: Activity, requestCode: Int, enterAgeCamera: Boolean) {
        val values = ContentValues()
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "IMG_${System.currentTimeMillis()}.jpg")
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
        photoUri = activity.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        photoPath = photoUri?.let { BitmapBeanUtils.fromUri(activity, it).path }
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
        activity.startActivityForResult(intent, requestCode)
    }

    @JvmStatic
    fun getPhotoUri(): Uri? = photoUri

    @JvmStatic
    fun getPhotoPath(): String? = photoPath

    /** Has the media scanner index the photo, so the gallery lists it. */
    @JvmStatic
    fun scanFile(context: Context, uri: Uri) {
        val path = BitmapBeanUtils.fromUri(context, uri).path
        if (path != null) MediaScannerConnection.scanFile(context, arrayOf(path), null, null)
    }
}
