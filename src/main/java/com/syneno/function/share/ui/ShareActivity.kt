/*
 * Shows the saved picture, preferring a bitmap the application holds over loading intent.data. On
 * send it builds an ACTION_SEND chooser that carries that uri with read permission granted. It
 * posts a ShareEvent with the caller's key as soon as it is created.
 */
package com.syneno.function.share.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.ImageView
import com.syneno.R
import com.syneno.app.AppApplication
import com.syneno.app.Base2Activity
import com.syneno.event.ShareEvent
import com.syneno.stats.SaveCounter
import org.greenrobot.eventbus.EventBus

/**
 * The share screen after a save: shows the saved picture and sends it to the app the user picks.
 * Opening it tells the editor that saved (by its key) that it may close.
 */
class ShareActivity : Base2Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_share)
        val uri = intent.data
        val image = findViewById<ImageView>(R.id.share_image)
        val bitmap = AppApplication.getInstance()?.cachedBitmap
        if (bitmap != null) image.setImageBitmap(bitmap) else image.setImageURI(uri)
        findViewById<ImageView>(R.id.share_back).setOnClickListener { finish() }
        findViewById<android.view.View>(R.id.share_send).setOnClickListener {
            SaveCounter.shareCount++
            val send = Intent(Intent.ACTION_SEND).setType(MIME_TYPES[intent.getIntExtra(EXTRA_TYPE, 1)])
                .putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            startActivity(Intent.createChooser(send, getString(R.string.share_to)))
        }
        EventBus.getDefault().post(ShareEvent(intent.getStringExtra(EXTRA_KEY)))
    }

    companion object {
        private const val EXTRA_TYPE = "type"
        private const val EXTRA_KEY = "key"
        /**
         * Keys are the type codes passed to start.
         */
        private val MIME_TYPES = mapOf(1 to "image/*", 2 to "video/*", 3 to "image/gif")

        /** [type]: 1 a picture, 2 a video, 3 a GIF. */
        @JvmStatic
        fun start(context: Context, uri: Uri, type: Int, extras: Bundle?, key: String) {
            val intent = Intent(context, ShareActivity::class.java).setData(uri)
                .putExtra(EXTRA_TYPE, type).putExtra(EXTRA_KEY, key)
            // Added after type and key, so a bundle that holds either key replaces them.
            extras?.let { intent.putExtras(it) }
            context.startActivity(intent)
        }
    }
}
