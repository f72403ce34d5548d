// Stand-in for the runtime-permission library com.android.permissions.compat (not served): asks
// Android for permissions and calls PermissionCallbacks back with what was granted and denied.
package com.android.permissions.compat

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings

class PermissionHelper {
    fun hasPermissions(context: Context, vararg perms: String): Boolean =
        perms.all { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }

    /** Asks for [perms]; when Android says a reason is due, [rationale] is shown first. */
    fun requestPermissions(host: Activity, rationale: String, requestCode: Int, vararg perms: String) {
        if (perms.any { host.shouldShowRequestPermissionRationale(it) }) {
            AlertDialog.Builder(host).setMessage(rationale)
                .setPositiveButton(android.R.string.ok) { _, _ -> host.requestPermissions(perms, requestCode) }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
        } else {
            host.requestPermissions(perms, requestCode)
        }
    }

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String?>, grantResults: IntArray, callbacks: PermissionCallbacks) {
        val granted = ArrayList<String>()
        val denied = ArrayList<String>()
        permissions.forEachIndexed { i, perm ->
            if (perm != null) {
                if (grantResults.getOrNull(i) == PackageManager.PERMISSION_GRANTED) granted.add(perm) else denied.add(perm)
            }
        }
        if (granted.isNotEmpty()) callbacks.onPermissionsGranted(requestCode, granted)
        if (denied.isNotEmpty()) callbacks.onPermissionsDenied(requestCode, denied)
    }

    /** True when a denied permission will no longer be asked for: "don't ask again" was chosen. */
    fun somePermissionPermanentlyDenied(host: Any, vararg perms: String): Boolean {
        val activity = host as Activity
        return perms.any { !hasPermissions(activity, it) && !activity.shouldShowRequestPermissionRationale(it) }
    }

    /** Offers to open the app's page in the system settings, where the permissions can be granted. */
    fun showAppSettingsDialog(host: Activity) {
        AlertDialog.Builder(host).setMessage("This app needs these permissions to work. Open the settings to grant them.")
            .setPositiveButton(android.R.string.ok) { _, _ ->
                host.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", host.packageName, null)))
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }
}
