/*
 * Invisible helper activity that asks for one runtime permission picked by an int extra, reports
 * the result through PermissionEvents and closes. onCreate maps type 1000 to camera and 1001 to
 * audio. It then either requests through the permission manager, whose answer returns via
 * onRequestPermissionsResult to the callbacks, or, when the permission is already held, calls
 * onPermissionsGranted directly. Both callbacks finish the activity.
 */
package com.syneno.ui.activity

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import com.android.permissions.compat.PermissionCallbacks
import com.android.permissions.compat.PermissionsManager
import com.syneno.R
import com.syneno.function.camera.PermissionEvents

class PermissionRequestActivity : Activity(), PermissionCallbacks {

    private val permissionHelper = PermissionsManager.getDefault()
    /**
     * Holds the permission picked in onCreate; the request, the granted check and the
     * permanent-denial check all read it.
     */
    private val requestedPermissions = ArrayList<String>()

    /**
     * Set from the extra in onCreate; a missing extra falls back to 1000, the camera case.
     */
    private var permissionType = -1

    companion object Starter {
        fun start(context: Context, permissionType: Int) {
            val intent = Intent(context, PermissionRequestActivity::class.java)
            // A start from an application context has no task to join, so Android requires
            // NEW_TASK there.
            if (context is Application) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            intent.putExtra("asdwuhzcsd", permissionType)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        permissionType = intent.getIntExtra("asdwuhzcsd", 1000)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // The translucent status bar, together with the empty View below, keeps the screen
            // blank while the system dialog shows.
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }

        setContentView(View(this))
        when (permissionType) {
            1000 -> {
                requestedPermissions.add(0, Manifest.permission.CAMERA)
                requestPermissionsIfNeeded(R.string.permission_camera)
            }
            1001 -> {
                requestedPermissions.add(0, Manifest.permission.RECORD_AUDIO)
                requestPermissionsIfNeeded(R.string.permission_audio)
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>,
                                            grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    private fun requestWithMessage(hint: Int) {
        permissionHelper.requestPermissions(this, resources.getString(hint),
            2,
            *(requestedPermissions.toTypedArray()))
    }

    /**
     * Only the audio type reports a denial; a camera denial sends no event. Either way the
     * activity finishes.
     */
    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
        if (permissionHelper.somePermissionPermanentlyDenied(this, *(requestedPermissions.toTypedArray()))) {
            permissionHelper.showAppSettingsDialog(this)
        }

        when (permissionType) {
            1001 -> {
                PermissionEvents.notifyAudioPermission(denied = true)
            }

        }
        finish()
    }

    /**
     * Re-checks the permission before notifying, so an event is sent only when it is actually
     * held.
     */
    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        when (permissionType) {
            1000 -> {
                if (permissionHelper.hasPermissions(this, *(requestedPermissions.toTypedArray()))) {
                    PermissionEvents.notifyCameraPermission(true)
                }
            }

            1001 -> {
                if (permissionHelper.hasPermissions(this, *(requestedPermissions.toTypedArray()))) {
                    PermissionEvents.notifyAudioPermission()
                }
            }

        }
        finish()
    }

    private fun requestPermissionsIfNeeded(message: Int) {
        if (!permissionHelper.hasPermissions(this, *(requestedPermissions.toTypedArray()))) {
            requestWithMessage(message)
        } else {
            // Already held: runs the granted path directly with the same code 2 as
            // requestWithMessage, so the event is sent and the activity finishes without a dialog.
            onPermissionsGranted(2, requestedPermissions)
        }
    }
}
