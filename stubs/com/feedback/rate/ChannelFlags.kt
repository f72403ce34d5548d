// Stand-in for com.feedback.rate's ChannelFlags (the rate library, not served): tells whether this
// build is a beta channel one, from the manifest's meta-data "channel".
package com.feedback.rate

import android.content.pm.PackageManager
import com.android.absbase.App

object ChannelFlags {
    @JvmStatic
    fun isEnabled(): Boolean {
        val info = App.context.packageManager.getApplicationInfo(App.context.packageName, PackageManager.GET_META_DATA)
        return info.metaData?.getString("channel") == "beta"
    }
}
