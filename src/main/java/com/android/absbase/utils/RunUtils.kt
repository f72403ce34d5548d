/*
 * Runs a block with a fallback; only an Exception is caught, so an Error still propagates.
 */
package com.android.absbase.utils

object RunUtils {
    /** Runs [block] and gives its result; a throw or a null result gives [fallback]. */
    @JvmStatic
    fun <T> runCode(block: () -> T?, fallback: T?): T? = try {
        block() ?: fallback
    } catch (e: Exception) {
        fallback
    }
}
