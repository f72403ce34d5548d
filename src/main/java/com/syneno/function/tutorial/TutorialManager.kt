/*
 * Looks tutorials up by id in a fixed table and builds a TutorialLocalDataBean. Its local file
 * name is derived from the video's relative path, so the same video always maps to the same file
 * under files/tutorial.
 */
package com.syneno.function.tutorial

import com.android.absbase.App
import com.syneno.R
import com.syneno.bean.TutorialLocalDataBean
import java.io.File
import java.math.BigInteger
import java.security.MessageDigest

/**
 * The tutorials that ship with the app: 203 gallery, 204 secret vault, 208 animate, 209 cutout.
 * Their guide videos are named relative to the download server and kept under files/tutorial.
 */
object TutorialManager {
    private class Entry(val title: Int, val detail: Int, val icon: Int, val video: String)

    private val table = mapOf(
        "203" to Entry(R.string.tutorial_gallery_title, R.string.tutorial_gallery_detail, R.drawable.tutorial_icon_gallery, "tutorial/gallery.mp4"),
        "204" to Entry(R.string.tutorial_vault_title, R.string.tutorial_vault_detail, R.drawable.tutorial_icon_vault, "tutorial/secret_vault.mp4"),
        "208" to Entry(R.string.tutorial_animate_title, R.string.tutorial_animate_detail, R.drawable.tutorial_icon_animate, "tutorial/animate.mp4"),
        "209" to Entry(R.string.tutorial_cutout_title, R.string.tutorial_cutout_detail, R.drawable.tutorial_icon_cutout, "tutorial/cutout.mp4")
    )

    fun getTutorial(id: String): TutorialLocalDataBean? {
        /**
         * An id not in the table gives null.
         */
        val entry = table[id] ?: return null
        /**
         * Hex of the MD5 of the path's bytes. BigInteger drops leading zeros, so padStart restores
         * all 32 digits; a digest starting with byte 0x0f would otherwise print 31.
         */
        val md5 = BigInteger(1, MessageDigest.getInstance("MD5").digest(entry.video.toByteArray())).toString(16).padStart(32, '0')
        return TutorialLocalDataBean(id, entry.title, entry.detail, entry.icon, entry.video, 720, 1280,
            "$md5.mp4", File(App.context.filesDir, "tutorial").path)
    }
}
