package com.syneno.function.download

interface DownloadCallback {
    fun onSuccess(taskInfo: DownloadTaskInfo)

    fun onError(e: Exception)
}
