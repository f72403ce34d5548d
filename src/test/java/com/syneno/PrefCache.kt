/*
 * Empties PrefHelper's private map named cache through reflection; get(null) works because the
 * field is static, and the map is cleared in place.
 */
package com.syneno

import com.android.absbase.utils.PrefHelper

/**
 * PrefHelper caches each SharedPreferences for the life of the process, while Robolectric gives
 * every test a new application: tests that use it drop the cache first.
 */
object PrefCache {
    fun clear() {
        (PrefHelper::class.java.getDeclaredField("cache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }
}
