package com.syneno.app

import com.android.absbase.helper.internal.BaseApplication

/** The manifest's Application. */
class AppApplication : BaseApplication() {
    companion object {
        @JvmStatic
        fun getInstance(): AppApplication? = BaseApplication.getInstance() as AppApplication?
    }
}
