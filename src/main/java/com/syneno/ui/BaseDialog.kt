/*
 * initView runs during construction, before a subclass's own property initializers, so those
 * properties are still unset inside it.
 */
package com.syneno.ui

import android.app.Dialog
import android.content.Context

/** A dialog that builds its views in [initView] when it is made, so they can be bound before show(). */
open class BaseDialog : Dialog {
    constructor(context: Context) : super(context) {
        initView(context)
    }

    constructor(context: Context, themeResId: Int) : super(context, themeResId) {
        initView(context)
    }

    protected open fun initView(context: Context) {}
}
