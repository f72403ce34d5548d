/*
 * execute runs onPreExecute on the caller's thread. doInBackground then runs on a shared cached
 * pool, and its result is posted to the main looper for onPostExecute. So execute must be called
 * on the main thread for the class comment to hold.
 */
package com.syneno.utils

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor
import java.util.concurrent.Executors

/** Work off the main thread: onPreExecute and onPostExecute run on the main thread, doInBackground on [THREAD_POOL_EXECUTOR]. */
abstract class AsyncTask<Params, Progress, Result> {
    protected abstract fun doInBackground(vararg params: Params): Result?

    protected open fun onPreExecute() {}

    protected open fun onPostExecute(result: Result?) {}

    fun execute(vararg params: Params) {
        // Runs before the background work is queued.
        onPreExecute()
        THREAD_POOL_EXECUTOR.execute {
            val result = doInBackground(*params)
            // The result, which may be null, always reaches onPostExecute on the main thread.
            main.post { onPostExecute(result) }
        }
    }

    companion object {
        /**
         * Bound to the main looper, so every onPostExecute from any task runs there.
         */
        private val main = Handler(Looper.getMainLooper())

        /** The background threads of the app's tasks. */
        @JvmField
        val THREAD_POOL_EXECUTOR: Executor = Executors.newCachedThreadPool()
    }
}
