/*
 * A full-text hint with centred white text that removes itself from its parent when tapped.
 */
package com.syneno.ui.view

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import com.syneno.R

/** A hint over the gallery that points to the secret vault tab; a tap closes it. */
class SecretVaultGuideView(context: Context) : TextView(context) {
    init {
        setText(R.string.secret_vault_guide)
        gravity = Gravity.CENTER
        setTextColor(Color.WHITE)
        setBackgroundResource(R.color.gallery_saving_background)
        setOnClickListener { dismiss() }
    }

    /**
     * Does nothing when the view has no ViewGroup parent.
     */
    fun dismiss() {
        (parent as? ViewGroup)?.removeView(this)
    }
}
