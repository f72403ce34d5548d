/*
 * Shows a list dialog built from the save_qualities string array and hands the chosen VideoQuality
 * to the callback.
 */
package com.syneno.utils

import android.content.Context
import androidx.appcompat.app.AlertDialog
import com.syneno.R
import com.syneno.bean.VideoQuality

/** Asks how to export: a GIF, or a video at 480, 720 or 1080 pixels. */
object SaveQualityDialog {
    interface Callback {
        fun callback(quality: VideoQuality)
    }

    /**
     * Kept in the same order as the string array, since the tapped index picks the entry: index 2
     * gives VideoQuality(720, 2).
     */
    private val QUALITIES = listOf(VideoQuality(480, 1), VideoQuality(480, 2), VideoQuality(720, 2), VideoQuality(1080, 2))

    /** [title]: the dialog's title, or the default one. */
    @JvmStatic
    fun show(context: Context?, title: String?, callback: Callback) {
        // Without a context nothing shows and the callback never runs.
        val ctx = context ?: return
        AlertDialog.Builder(ctx)
            .setTitle(title ?: ctx.getString(R.string.save_quality_title))
            .setItems(ctx.resources.getStringArray(R.array.save_qualities)) { _, which -> callback.callback(QUALITIES[which]) }
            .show()
    }
}
