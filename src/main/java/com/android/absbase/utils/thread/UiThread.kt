/*
 * Always queues the task, even when called on the main thread, so it runs after the caller
 * returns.
 */
package com.android.absbase.utils.thread

import com.android.absbase.utils.ThreadTask

object UiThread {
    /** Runs [task] on the main thread. */
    @JvmStatic
    fun post(task: Runnable) {
        ThreadTask.post(task, 0L, 1)
    }
}
