package com.syneno.function.camera

import android.content.Context
import com.android.permissions.compat.PermissionChecker
import com.android.permissions.compat.PermissionCompat

object PermissionHelper {
    private var enabled = true
    private val permissionChecker: PermissionChecker = PermissionCompat.defaultChecker()

    /**
     * Checks one permission by wrapping it in a one-element array.
     */
    fun hasPermission(context: Context, permission: String): Boolean {
        return permissionChecker.hasPermissions(context, arrayOf(permission))
    }
}
