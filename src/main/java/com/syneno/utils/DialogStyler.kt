/*
 * Finds the title, detail and two button text views in a shown alert dialog's window, then gives
 * the title the bold face and the rest the regular face.
 */
package com.syneno.utils

import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.syneno.R

/** Gives the app's alert dialog (layout_alert_dialog) the app's fonts. */
object DialogStyler {
    @JvmStatic
    fun style(dialog: AlertDialog?) {
        // A null dialog, or one with no window yet, is left alone, and a view missing from the
        // layout is skipped.
        val window = dialog?.window ?: return
        window.findViewById<TextView>(R.id.title)?.let { FontUtils.applyTitleFont(it) }
        listOf(R.id.detail, R.id.btn_cancel, R.id.btn_ok).forEach { id ->
            window.findViewById<TextView>(id)?.let { FontUtils.applyBodyFont(it) }
        }
    }
}
