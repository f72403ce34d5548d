package com.syneno.ui

import android.widget.VideoView

import com.android.absbase.utils.FileUtils
import com.syneno.bean.TutorialLocalDataBean
import com.syneno.function.task.DownloadCallback
import com.syneno.function.task.DownloadTaskInfo

import java.io.File

/**
 * Starts playback of bean.path in the view once the download succeeds. The view may be null, in
 * which case playback calls are skipped.
 */
class VideoDownloadCallback(
    private val videoView: VideoView?,
    private val bean: TutorialLocalDataBean
) : DownloadCallback {

    override fun onDownloadStart(taskInfo: DownloadTaskInfo) {
    }

    override fun onDownloadUpdate(total: Long, current: Long) {
    }

    override fun onDownloadSuccess(taskInfo: DownloadTaskInfo) {
        videoView?.setVideoPath(bean.path)
        videoView?.start()
    }

    /**
     * Removing a partial file keeps the next bind's existence check from treating it as cached and
     * playing it.
     */
    override fun onDownloadFailure(e: Exception) {
        // 删除文件
        val file = File(bean.path)
        if (file.exists()) FileUtils.deleteFile(file)

        videoView?.stopPlayback()
    }

    override fun onDownloadCancel() {
    }

    override fun onDownloadProgress(percent: Long) {
    }
}
