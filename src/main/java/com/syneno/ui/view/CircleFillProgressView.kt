package com.syneno.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.View

/** The round download progress of an entrance item; the home items have none. */
class CircleFillProgressView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs)
