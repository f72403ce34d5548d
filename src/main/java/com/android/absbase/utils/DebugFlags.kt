/*
 * Reports whether the app was built debuggable, reading the application info once and caching the
 * answer for later calls.
 */
package com.android.absbase.utils

import android.content.pm.ApplicationInfo
import com.android.absbase.App

object DebugFlags {
  private var debuggable: Boolean? = null

  @JvmStatic
  val DEBUG: Boolean
    get() {
      if (debuggable == null) {
        val applicationInfo = App.context.applicationInfo
        // A missing application info counts as not debuggable.
        debuggable = applicationInfo != null && applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
      }
      return debuggable!!
    }
}
