package com.syneno.function.download

import com.android.absbase.App
import com.android.absbase.utils.PrefHelper
import com.android.absbase.utils.ThreadTask
import com.syneno.R
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/** What a download was: where from and the file it went to. */
class DownloadTaskInfo(val url: String, val path: String) {
    /** Whether the file is there. */
    val isSuccess: Boolean
        get() = File(path).isFile
}

/** Hears how a download goes; every call comes on the main thread. */
interface DownloadCallback {
    /** The download is queued behind [position] others. */
    fun onWaiting(position: Long) {}
    fun onStart(taskInfo: DownloadTaskInfo) {}
    fun onProgress(downloaded: Long, total: Long) {}
    fun onComplete(taskInfo: DownloadTaskInfo)
    fun onFailure(e: Exception)
    /** Last call of every download, after onComplete or onFailure. */
    fun onFinish() {}
}

/**
 * Downloads files one after another on a background thread. A url without a scheme is taken
 * relative to the server base url, the pref "download_base_url" or else the string resource.
 */
object DownloadManager {
    private val queue = Executors.newSingleThreadExecutor()
    private val waiting = AtomicInteger()

    fun baseUrl(): String =
        PrefHelper.default.getString("download_base_url", null) ?: App.context.getString(R.string.download_base_url)

    /** Into the cache, under the url's last name. */
    fun download(url: String, callback: DownloadCallback) {
        download(url, url.substringAfterLast('/'), App.context.cacheDir.path, callback)
    }

    fun download(url: String, fileName: String, dir: String, callback: DownloadCallback) {
        val info = DownloadTaskInfo(if (url.contains("://")) url else baseUrl() + url, File(dir, fileName).path)
        val position = waiting.getAndIncrement().toLong()
        onMain { callback.onWaiting(position) }
        queue.execute {
            waiting.decrementAndGet()
            onMain { callback.onStart(info) }
            try {
                fetch(info, callback)
                onMain { callback.onComplete(info) }
            } catch (e: Exception) {
                onMain { callback.onFailure(e) }
            }
            onMain { callback.onFinish() }
        }
    }

    /** Writes to a .tmp file first, so a broken download never sits under the final name. */
    private fun fetch(info: DownloadTaskInfo, callback: DownloadCallback) {
        val connection = URL(info.url).openConnection() as HttpURLConnection
        connection.connectTimeout = 15000
        connection.readTimeout = 15000
        try {
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw java.io.IOException("HTTP ${connection.responseCode} for ${info.url}")
            }
            val total = connection.contentLengthLong
            val target = File(info.path)
            target.parentFile?.mkdirs()
            val tmp = File(info.path + ".tmp")
            var downloaded = 0L
            connection.inputStream.use { input ->
                tmp.outputStream().use { output ->
                    val buffer = ByteArray(8192)
                    while (true) {
                        val n = input.read(buffer)
                        if (n < 0) break
                        output.write(buffer, 0, n)
                        downloaded += n
                        val done = downloaded
                        onMain { callback.onProgress(done, total) }
                    }
                }
            }
            if (!tmp.renameTo(target)) throw java.io.IOException("cannot write ${info.path}")
        } finally {
            connection.disconnect()
        }
    }

    private fun onMain(block: () -> Unit) {
        ThreadTask.post(Runnable(block), 0L, 1)
    }
}
