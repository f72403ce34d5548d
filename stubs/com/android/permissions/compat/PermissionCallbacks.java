// Stand-in for the runtime-permission library com.android.permissions.compat (not served): what a
// permission request found, handed back to the activity that asked.
package com.android.permissions.compat;

import java.util.List;

public interface PermissionCallbacks {
    void onPermissionsGranted(int requestCode, List<String> perms);

    void onPermissionsDenied(int requestCode, List<String> perms);
}
