package com.syneno.function.download

import android.net.Uri
import com.android.absbase.App
import com.android.absbase.utils.ThreadTask
import java.io.File
import java.net.URL

/** Downloads a url into the app's cache on a background thread and reports on the main thread. */
object DownloadManager {
    @JvmStatic
    fun download(url: String, callback: DownloadCallback) {
        ThreadTask.post({
            val result = try {
                val file = File(App.context.cacheDir, Uri.parse(url).lastPathSegment ?: url.hashCode().toString())
                URL(url).openStream().use { input -> file.outputStream().use { input.copyTo(it) } }
                Runnable { callback.onSuccess(DownloadTaskInfo(true, file.path)) }
            } catch (e: Exception) {
                Runnable { callback.onError(e) }
            }
            ThreadTask.post(result, 0L, 1)
        }, 0L, 0)
    }
}
