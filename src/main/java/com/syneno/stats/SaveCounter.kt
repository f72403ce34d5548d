package com.syneno.stats

import com.android.absbase.utils.PrefHelper

/** How much the app has been used, counted in the default preferences. */
object SaveCounter {
    val openCount: Int get() = PrefHelper.default.getInt("count_open", 0)
    val takeCount: Int get() = PrefHelper.default.getInt("count_take", 0)
    /** Pictures and videos saved from an editor. */
    @JvmStatic
    var editCount: Int
        get() = PrefHelper.default.getInt("count_edit", 0)
        set(value) = PrefHelper.default.putIntSync("count_edit", value)
    val shareCount: Int get() = PrefHelper.default.getInt("count_share", 0)
    val launchCount: Int get() = PrefHelper.default.getInt("count_launch", 0)
}
