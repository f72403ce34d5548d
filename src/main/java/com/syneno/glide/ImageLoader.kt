package com.syneno.glide

import android.content.Context
import android.widget.ImageView
import com.bumptech.glide.Glide

/** Loads an image by url or path into a view with Glide. */
object ImageLoader {
    @JvmStatic
    fun load(url: String?, view: ImageView) {
        Glide.with(view).load(url).into(view)
    }

    @JvmStatic
    fun load(context: Context, url: String?, placeholder: Int, view: ImageView) {
        Glide.with(context).load(url).placeholder(placeholder).into(view)
    }
}
