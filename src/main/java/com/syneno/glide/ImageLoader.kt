/*
 * Wraps Glide loads. The two view overloads pass the url through VaultHelper.model, so a vault
 * file loads from its bytes and anything else by url. The callback overload loads the url as
 * given.
 */
package com.syneno.glide

import android.content.Context
import android.widget.ImageView
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import com.bumptech.glide.Glide
import com.syneno.function.gallery.utils.VaultHelper
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

/** Loads an image by url or path into a view with Glide. */
object ImageLoader {
    @JvmStatic
    fun load(url: String?, view: ImageView) {
        Glide.with(view).load(VaultHelper.model(url)).into(view)
    }

    /**
     * placeholder is a drawable resource shown until the image arrives.
     */
    @JvmStatic
    fun load(context: Context, url: String?, placeholder: Int, view: ImageView) {
        Glide.with(context).load(VaultHelper.model(url)).placeholder(placeholder).into(view)
    }

    /** Hears the loaded image, a Bitmap. */
    interface ImageLoadCallback {
        fun onLoaded(res: Any?)
    }

    @JvmStatic
    fun load(context: Context, url: String, callback: ImageLoadCallback) {
        // Only onResourceReady is overridden, so a failed or cleared load never calls the
        // callback.
        Glide.with(context).asBitmap().load(url).into(object : CustomTarget<Bitmap>() {
            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                callback.onLoaded(resource)
            }

            override fun onLoadCleared(placeholder: Drawable?) {}
        })
    }
}
