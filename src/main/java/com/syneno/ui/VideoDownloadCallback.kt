/*
 * Connects a download to a VideoView. On success it plays the file at the bean's path; on failure
 * it removes any leftover file and stops playback. All other download events are ignored.
 */
package com.syneno.ui

import android.widget.VideoView
import com.android.absbase.utils.FileUtils
import com.syneno.bean.TutorialLocalDataBean
import com.syneno.function.download.DownloadCallback
import com.syneno.function.download.DownloadTaskInfo
import java.io.File

class VideoDownloadCallback(
    private val view: VideoView?,
    private val bean: TutorialLocalDataBean
) : DownloadCallback {

    override fun onComplete(taskInfo: DownloadTaskInfo) {
        view?.setVideoPath(bean.path)
        view?.start()
    }

    override fun onStart(taskInfo: DownloadTaskInfo) {
    }

    override fun onFinish() {
    }

    override fun onWaiting(position: Long) {
    }

    /**
     * Deleting a partial file keeps the dialog's existence check from later playing it as if it
     * were complete.
     */
    override fun onFailure(e: Exception) {
        val file = File(bean.path)
        if (file.exists()) {
            FileUtils.deleteFile(file)
        }
        view?.stopPlayback()
    }

    override fun onProgress(downloaded: Long, total: Long) {
    }
}
