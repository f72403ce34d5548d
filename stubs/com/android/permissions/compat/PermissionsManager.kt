// Stand-in for the runtime-permission library com.android.permissions.compat (not served): hands
// out the one PermissionHelper.
package com.android.permissions.compat

object PermissionsManager {
    private val helper = PermissionHelper()

    @JvmStatic
    fun getDefault(): PermissionHelper = helper
}
