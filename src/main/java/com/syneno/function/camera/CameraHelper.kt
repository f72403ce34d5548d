/*
 * Chooses where a photo should go before opening the app's camera screen, and keeps that place in
 * two static fields that the getters read back. Each openCamera call replaces both fields, so the
 * getters describe only the latest request. Before any call, both getters return null.
 */
package com.syneno.function.camera

import android.app.Activity
import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Environment
import com.syneno.function.image.BitmapBeanUtils
import com.syneno.ui.activity.CameraActivity
import java.io.File

/** Opens the app's camera for a photo, and keeps where the photo is written. */
object CameraHelper {
    private var photoUri: Uri? = null
    private var photoPath: String? = null

    @JvmStatic
    fun openCamera(activity: Activity, requestCode: Int) {
        openCamera(activity, requestCode, false)
    }

    /** The photo goes to a new file in the phone's camera folder; the age camera puts the aged photo there. */
    @JvmStatic
    fun openCamera(activity: Activity, requestCode: Int, enterAgeCamera: Boolean) {
        // The name comes from the clock: a time of 1234 gives Camera/IMG_1234.jpg under the public
        // DCIM folder. The file itself is not created here.
        val file = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera/IMG_${System.currentTimeMillis()}.jpg")
        photoPath = file.path
        // Path and uri are set together, so both always name the same file.
        photoUri = Uri.fromFile(file)
        CameraActivity.start(activity, requestCode, enterAgeCamera)
    }

    @JvmStatic
    fun getPhotoUri(): Uri? = photoUri

    @JvmStatic
    fun getPhotoPath(): String? = photoPath

    /** Has the media scanner index the photo, so the gallery lists it. */
    @JvmStatic
    fun scanFile(context: Context, uri: Uri) {
        val path = BitmapBeanUtils.fromUri(context, uri).path
        // When the uri resolves to no path, scanning is skipped.
        if (path != null) MediaScannerConnection.scanFile(context, arrayOf(path), null, null)
    }
}
