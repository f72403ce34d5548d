package com.syneno.function.download

/** The outcome of one download: whether it finished and the file it wrote. */
class DownloadTaskInfo(val isSuccess: Boolean, val path: String?)
