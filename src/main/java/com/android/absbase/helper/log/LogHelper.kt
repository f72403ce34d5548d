/*
 * Passes tagged messages to Android's Log at debug and info level; exceptions go out at error
 * level with their stack trace, under one fixed tag.
 */
package com.android.absbase.helper.log

import android.util.Log

/** The app's logger: tagged debug and info lines, and caught exceptions. */
object LogHelper {
    @JvmStatic
    fun debug(tag: String, message: String) {
        Log.d(tag, message)
    }

    @JvmStatic
    fun info(tag: String, message: String) {
        Log.i(tag, message)
    }

    @JvmStatic
    fun logException(e: Throwable) {
        Log.e("LogHelper", e.message, e)
    }
}
