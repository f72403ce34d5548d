package com.syneno.stats

import com.android.absbase.utils.PrefHelper

/** How much the app has been used, counted in the default preferences. */
object SaveCounter {
    /** Pictures the gallery opened in a viewer. */
    @JvmStatic
    var openCount: Int
        get() = PrefHelper.default.getInt("count_open", 0)
        set(value) = PrefHelper.default.putIntSync("count_open", value)
    /** Photos taken with the app's camera. */
    var takeCount: Int
        get() = PrefHelper.default.getInt("count_take", 0)
        set(value) = PrefHelper.default.putIntSync("count_take", value)
    /** Pictures and videos saved from an editor. */
    @JvmStatic
    var editCount: Int
        get() = PrefHelper.default.getInt("count_edit", 0)
        set(value) = PrefHelper.default.putIntSync("count_edit", value)
    /** Shares sent from the share screen. */
    var shareCount: Int
        get() = PrefHelper.default.getInt("count_share", 0)
        set(value) = PrefHelper.default.putIntSync("count_share", value)
    /** Starts of the app from the launcher. */
    var launchCount: Int
        get() = PrefHelper.default.getInt("count_launch", 0)
        set(value) = PrefHelper.default.putIntSync("count_launch", value)
}
