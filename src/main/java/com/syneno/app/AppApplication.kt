/*
 * Narrows the base class's instance to this type and holds a bitmap that stays until it is
 * replaced or cleared.
 */
package com.syneno.app

import android.graphics.Bitmap
import com.android.absbase.helper.internal.BaseApplication

/** The manifest's Application. */
class AppApplication : BaseApplication() {
    /** The picture an editor just saved, for the share screen to show. */
    var cachedBitmap: Bitmap? = null

    companion object {
        /**
         * The cast keeps null as null, but it throws if the Application is some other
         * BaseApplication.
         */
        @JvmStatic
        fun getInstance(): AppApplication? = BaseApplication.getInstance() as AppApplication?
    }
}
