/*
 * Describes one tutorial as an immutable data class, so equals, hashCode and copy use all fifteen
 * constructor values. The title and details may come as resource ids, as strings or as neither,
 * since all four are nullable.
 */
package com.syneno.bean

import java.io.File

/**
 * One tutorial as the guide dialogs show it: texts, art and a guide video, which is downloaded
 * from [url] into [dir] as [fileNameMd5] and played from [path].
 */
data class TutorialLocalDataBean(
    val id: String,
    val titleResId: Int?,
    val detailedResId: Int?,
    val resIconId: Int,
    val url: String,
    val videoWidth: Int,
    val videoHeight: Int,
    val fileNameMd5: String,
    val dir: String,
    val title: String? = null,
    val detailed: String? = null,
    val color: Int? = null,
    val defaultSmallImgUrl: String? = null,
    val defaultBigImgUrl: String? = null,
    val resImgId: Int = -1
) {
    /**
     * Recomputed on every read by joining dir and fileNameMd5, so a dir of "a" and a name of "b"
     * give "a/b". It is not a constructor value, so equals ignores it.
     */
    val path: String
        get() = File(dir, fileNameMd5).path
}
