/*
 * Wraps a permission result in an event and posts it on EventBus's default bus. Camera callers
 * pass whether the permission was granted and audio callers pass whether it was denied, but both
 * are stored as granted.
 */
package com.syneno.function.camera

import android.Manifest
import org.greenrobot.eventbus.EventBus

/** The answer to a permission request, posted on EventBus's default bus to whoever subscribes. */
class PermissionEvents(val permission: String, val granted: Boolean) {
    companion object {
        @JvmStatic
        fun notifyCameraPermission(granted: Boolean) {
            EventBus.getDefault().post(PermissionEvents(Manifest.permission.CAMERA, granted))
        }

        /** The audio request reports its denial: no argument means granted. */
        @JvmStatic
        fun notifyAudioPermission(denied: Boolean = false) {
            EventBus.getDefault().post(PermissionEvents(Manifest.permission.RECORD_AUDIO, !denied))
        }
    }
}
