/*
 * Sends a task to the main thread's Handler or to one shared cached thread pool, chosen by its
 * thread code.
 */
package com.android.absbase.utils

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors

/** A task for the thread its code names: 1 is the main thread, any other a background thread. */
abstract class ThreadTask(private val thread: Int) : Runnable {
    fun execute() {
        post(this, 0L, thread)
    }

    companion object {
        private val mainHandler = Handler(Looper.getMainLooper())
        private val background = Executors.newCachedThreadPool()

        @JvmStatic
        fun post(task: Runnable, delayMillis: Long, thread: Int) {
            // A delayed background task first waits on the main looper and then goes to the pool,
            // so a busy main thread stretches the delay. For example, post(t, 500, 0) hands t to
            // the pool after at least 500 ms.
            when {
                thread == 1 -> mainHandler.postDelayed(task, delayMillis)
                delayMillis <= 0L -> background.execute(task)
                else -> mainHandler.postDelayed({ background.execute(task) }, delayMillis)
            }
        }
    }
}
