/*
 * Overlays the ripple foreground on an image view with no default style attribute. It replaces any
 * foreground set in XML, because init runs after the superclass has read the attributes.
 */
package com.android.absbase.ui.widget

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

/** An image view that shows a ripple where it is touched. */
open class RippleImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    AppCompatImageView(context, attrs, defStyleAttr) {
    init {
        foreground = Ripples.create()
    }
}
