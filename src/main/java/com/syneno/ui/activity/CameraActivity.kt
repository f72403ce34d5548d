/*
 * Hosts a camera screen that needs storage, camera and audio permissions and OpenCV before it can
 * work. The static start method first copies four face-detection cascade XML files from raw
 * resources into private storage, then launches the activity. Each onStart checks permissions and
 * storage; once both pass, it initialises StoreManager and adds a single CameraFragment under a
 * fixed tag. A grant that arrives later takes the same path through onPermissionsGranted. OpenCV
 * is loaded on every resume, and key events, activity results and camera release are passed on to
 * the fragment.
 */
package com.syneno.ui.activity

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.KeyEvent
import android.view.ViewGroup
import com.android.absbase.App
import com.android.permissions.compat.PermissionCallbacks
import com.android.permissions.compat.PermissionsManager
import com.syneno.R
import com.syneno.app.Base2Activity
import com.syneno.function.store.StoreManager
import com.syneno.ui.fragment.CameraFragment
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import org.opencv.android.BaseLoaderCallback
import org.opencv.android.LoaderCallbackInterface
import org.opencv.android.OpenCVLoader

class CameraActivity : Base2Activity(), PermissionCallbacks {

    private val permissionManager = PermissionsManager.getDefault()
    /**
     * Read from the launch intent in onCreate and passed to the fragment in its arguments; false
     * when the extra is missing.
     */
    private var enterAgeCamera = false
    private var contentView: ViewGroup? = null

    /**
     * A fragment that implements this sees key presses before the activity does; returning true
     * consumes the event.
     */
    interface KeyHandler {
        fun handleKeyDown(keyCode: Int, event: KeyEvent?): Boolean
    }

    companion object {
        /**
         * An Application context has no task to join, so NEW_TASK is added. A result is requested
         * only when the caller is an Activity and requestCode is non-null; any other caller gets a
         * plain start and no result.
         */
        fun start(context: Context, requestCode: Int?, enterAgeCamera: Boolean) {
            copyCascadeFiles(App.context)
            val intent = Intent(context, CameraActivity::class.java)
            if (context is Application) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.putExtra("enter_age_camera", enterAgeCamera)
            if (context is Activity && requestCode != null) {
                context.startActivityForResult(intent, requestCode)
            } else {
                context.startActivity(intent)
            }
        }

        /**
         * If any one of the four files is missing, all four are copied again, so an incomplete set
         * is fully rewritten. Errors are only logged, so the launch still goes ahead.
         */
        fun copyCascadeFiles(context: Context) {
            try {
                val storage = context.getDir("stasm", Context.MODE_PRIVATE)
                val faceCascade = File(storage, "haarcascade_frontalface_alt2.xml")
                val leftEyeCascade = File(storage, "haarcascade_mcs_lefteye.xml")
                val rightEyeCascade = File(storage, "haarcascade_mcs_righteye.xml")
                val mouthCascade = File(storage, "haarcascade_mcs_mouth.xml")
                if (!faceCascade.exists() || !leftEyeCascade.exists() || !rightEyeCascade.exists() || !mouthCascade.exists()) {
                    copyRawResource(context, R.raw.haarcascade_frontalface_alt2, faceCascade)
                    copyRawResource(context, R.raw.haarcascade_mcs_lefteye, leftEyeCascade)
                    copyRawResource(context, R.raw.haarcascade_mcs_righteye, rightEyeCascade)
                    copyRawResource(context, R.raw.haarcascade_mcs_mouth, mouthCascade)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Streams in 4096-byte chunks until read returns -1. For example, a 10000-byte resource is
         * written as 4096, 4096 and 1808 bytes.
         */
        fun copyRawResource(context: Context, resId: Int, output: File) {
            try {
                context.resources.openRawResource(resId).use { inStream ->
                    FileOutputStream(output).use { outStream ->
                        var count: Int
                        val array = ByteArray(4096)
                        while (true) {
                            count = inStream.read(array)
                            if (count == -1) break
                            outStream.write(array, 0, count)
                        }
                    }
                }
            } catch (e: IOException) {
                e.printStackTrace()
                // A partial copy would pass the existence check and never be copied again.
                output.delete()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enterAgeCamera = intent?.getBooleanExtra("enter_age_camera", false) ?: false
        setContentView(R.layout.activity_camera)
        contentView = findViewById(R.id.content)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
    }

    private fun showCameraFragment() {
        supportFragmentManager?.also {
            // The tag check stops a second fragment from being added, since onStart runs on every
            // return to the foreground and onPermissionsGranted also calls this.
            if (it.findFragmentByTag("camera_tag") == null) {
                CameraFragment().apply {
                    arguments = Bundle().apply {
                        putBoolean("enter_age_camera", enterAgeCamera)
                    }
                }.apply {
                    it.beginTransaction()
                        .add(R.id.content, this, "camera_tag")
                        .commit()
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // False while permissions are being requested or the settings dialog is open; the fragment
        // then appears through onPermissionsGranted or a later onStart.
        if (checkPermissions()) {
            StoreManager.getInstance()
                .initStorage()
            showCameraFragment()
        }
    }

    /**
     * Success needs no action; every other status falls through to BaseLoaderCallback's default
     * handling.
     */
    private val openCvCallback = object : BaseLoaderCallback(this) {
        override fun onManagerConnected(status: Int) {
            when (status) {
                LoaderCallbackInterface.SUCCESS -> {
                    // Nothing else to do once OpenCV is ready
                }
                else -> {
                    super.onManagerConnected(status)
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // initDebug tries the library bundled with the app. If that fails, the async loader is
        // asked for version 3.0.0; otherwise the callback is called directly, so both paths reach
        // the same handler.
        if (!OpenCVLoader.initDebug()) {
            OpenCVLoader.initAsync(OpenCVLoader.OPENCV_VERSION_3_0_0, this, openCvCallback)
        } else {
            openCvCallback.onManagerConnected(LoaderCallbackInterface.SUCCESS)
        }
    }

    private val cameraPermission = android.Manifest.permission.CAMERA

    private val requiredPermissions = arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
        cameraPermission, android.Manifest.permission.RECORD_AUDIO)

    /**
     * Returns true only when all three permissions are held and the external storage root can be
     * read. On M and below, an unreadable root also opens the app settings dialog; above M it just
     * returns false.
     */
    private fun checkPermissions(): Boolean {
        var r = false
        if (!permissionManager.hasPermissions(this, *requiredPermissions)) {
            requestStoragePermission()
        } else {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                if (canReadStorage()) {
                    r = true
                } else {
                    permissionManager.showAppSettingsDialog(this)
                }
            } else {
                r = canReadStorage()
            }
        }
        return r
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String?>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Passing this activity as the callback receiver lets PermissionsManager report back
        // through onPermissionsGranted or onPermissionsDenied.
        permissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    private fun requestStoragePermission() {
        // Uses request code 1 and shows the storage rationale string.
        permissionManager.requestPermissions(
            this,
            resources.getString(R.string.tips_ration_storate), 1,
            *requiredPermissions
        )
    }

    private fun canReadStorage(): Boolean {
        return try {
            // Throwable is caught so that any failure counts as unreadable storage.
            File(Environment.getExternalStorageDirectory().absolutePath).canRead()
        } catch (x: Throwable) {
            false
        }
    }

    /**
     * Any denial closes the screen; the settings dialog is shown first only when a permission has
     * been permanently denied.
     */
    override fun onPermissionsDenied(requestCode: Int, perms: List<String?>) {
        if (permissionManager.somePermissionPermanentlyDenied(this, *requiredPermissions)) {
            permissionManager.showAppSettingsDialog(this)
        }
        finish()
    }

    override fun onPermissionsGranted(requestCode: Int, perms: List<String?>) {
        // If storage is still unreadable, nothing is added and the screen stays empty until the
        // next onStart check.
        if (canReadStorage()) {
            StoreManager.getInstance()
                .initStorage()
            showCameraFragment()
        }
    }

    private fun findCameraFragment() = supportFragmentManager.findFragmentByTag("camera_tag")

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        (findCameraFragment() as? KeyHandler)?.also {
            // The default key handling runs only when there is no handler or the fragment did not
            // consume the key.
            if (it.handleKeyDown(keyCode, event)) {
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every attached fragment receives every result, so each one must ignore request codes it
        // did not issue.
        supportFragmentManager?.fragments?.forEach {
            it.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        (findCameraFragment() as? CameraFragment)?.releaseCamera()
    }

}
