/*
 * Overlays the ripple foreground on a text view with the default text view style. It replaces any
 * foreground set in XML, because init runs after the superclass has read the attributes.
 */
package com.android.absbase.ui.widget

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/** A text view that shows a ripple where it is touched. */
open class RippleTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = android.R.attr.textViewStyle) :
    AppCompatTextView(context, attrs, defStyleAttr) {
    init {
        foreground = Ripples.create()
    }
}
