/*
 * Gives the app's activities one main-thread Handler, made along with the activity, and the
 * content frame as their root view.
 */
package com.syneno.app

import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AppCompatActivity

/** The app's base activity. */
open class Base2Activity : AppCompatActivity() {
    /**
     * Bound to the main looper whatever thread builds the activity.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    fun getHandler(): Handler = mainHandler

    /** The content view that setContentView filled. */
    fun getRootView(): View = findViewById(android.R.id.content)

    /** Whether the screen's pages may be swiped; a screen that pages overrides it. */
    protected open fun isPageScrollable(): Boolean = true
}
