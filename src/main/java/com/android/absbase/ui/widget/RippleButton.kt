/*
 * Overlays the ripple foreground on a button with the default button style. It replaces any
 * foreground set in XML, because init runs after the superclass has read the attributes.
 */
package com.android.absbase.ui.widget

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton

/** A button that shows a ripple where it is touched. */
open class RippleButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = android.R.attr.buttonStyle) :
    AppCompatButton(context, attrs, defStyleAttr) {
    init {
        foreground = Ripples.create()
    }
}
