/*
 * Shows short toasts with the application context; like any toast, it must be called on a thread
 * with a Looper, normally the main one.
 */
package com.android.absbase.utils

import android.widget.Toast
import com.android.absbase.App

object ToastUtils {
    @JvmStatic
    fun show(text: CharSequence) {
        Toast.makeText(App.context, text, Toast.LENGTH_SHORT).show()
    }

    @JvmStatic
    fun show(resId: Int) {
        show(App.context.getText(resId))
    }
}
