/*
 * Keeps the process's Context; because it is lateinit, reading it before it is set throws.
 */
package com.android.absbase

import android.content.Context

/** Hands out the application context; BaseApplication sets it when the process starts. */
object App {
    @JvmStatic
    lateinit var context: Context

    @JvmStatic
    fun getMainPackageName(): String = context.packageName
}
