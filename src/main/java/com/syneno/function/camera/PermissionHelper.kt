/*
 * Delegates a single-permission check to the default PermissionsManager, which is fetched once
 * when this object is first used.
 */
package com.syneno.function.camera

import android.content.Context
import com.android.permissions.compat.PermissionsManager

object PermissionHelper {
    private var enabled = true
    private val permissionChecker = PermissionsManager.getDefault()

    /**
     * Checks one permission.
     */
    fun hasPermission(context: Context, permission: String): Boolean {
        return permissionChecker.hasPermissions(context, permission)
    }
}
