// Stand-in for the analytics SDK com.analytics (not served): records each event in the log.
package com.analytics

import android.util.Log

object EventTracker {
    @JvmStatic
    fun track(event: String, params: Array<out String>) {
        Log.i("EventTracker", event + params.joinToString(",", " [", "]"))
    }
}
