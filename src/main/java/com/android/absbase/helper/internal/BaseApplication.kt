/*
 * Publishes the Application itself as the process-wide context in onCreate, after the framework's
 * own setup, so getInstance is null until then.
 */
package com.android.absbase.helper.internal

import android.app.Application
import com.android.absbase.App

/** The process-wide Application: publishes itself and its context to [App] on create. */
open class BaseApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        instance = this
        App.context = this
    }

    companion object {
        private var instance: BaseApplication? = null

        @JvmStatic
        fun getInstance(): BaseApplication? = instance
    }
}
