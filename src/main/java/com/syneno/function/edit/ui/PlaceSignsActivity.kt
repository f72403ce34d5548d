package com.syneno.function.edit.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import com.syneno.app.Base2Activity
import com.syneno.glide.ImageLoader

/** The photo editor; for now it shows the photo it was given. */
class PlaceSignsActivity : Base2Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val imageView = ImageView(this)
        imageView.scaleType = ImageView.ScaleType.FIT_CENTER
        setContentView(imageView)
        ImageLoader.load(intent.getStringExtra(EXTRA_PATH), imageView)
    }

    companion object {
        const val EXTRA_PATH = "path"

        @JvmStatic
        fun start(context: Context, path: String) {
            context.startActivity(Intent(context, PlaceSignsActivity::class.java).putExtra(EXTRA_PATH, path))
        }
    }
}
