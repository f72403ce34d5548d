/*
 * Stacks a TextureView under a default image. The player draws into the texture once its surface
 * exists. setDataSource or setAssetDataSource picks the video, and play prepares it. Preparation
 * starts the video, and the image is hidden when the first frame renders. One MediaPlayer lives as
 * long as the view.
 */
package com.syneno.ui.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.util.AttributeSet
import android.view.Surface
import android.view.TextureView
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.annotation.DrawableRes

/** Plays a video from a file or the assets, showing a default image until the first frame. */
class MediaView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs), TextureView.SurfaceTextureListener {
    private val player = MediaPlayer()
    private val textureView = TextureView(context)
    private val imageView = ImageView(context)

    var isLooping: Boolean
        get() = player.isLooping
        set(value) {
            player.isLooping = value
        }

    init {
        imageView.scaleType = ImageView.ScaleType.CENTER_CROP
        textureView.surfaceTextureListener = this
        addView(textureView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // Added after the texture, so the image covers it until it is hidden.
        addView(imageView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // play only prepares, and playback starts here once preparation finishes.
        player.setOnPreparedListener { it.start() }
        // Returning false leaves other info events unhandled.
        player.setOnInfoListener { _, what, _ ->
            if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) imageView.visibility = GONE
            false
        }
    }

    fun setDefaultImage(bitmap: Bitmap) = imageView.setImageBitmap(bitmap)

    fun setDefaultImage(@DrawableRes resId: Int) = imageView.setImageResource(resId)

    fun setDataSource(path: String?) {
        // reset lets a new source be set on a player that already has one.
        player.reset()
        player.setDataSource(path)
    }

    /** [path] is a file under the app's assets. */
    fun setAssetDataSource(path: String?) {
        player.reset()
        // use closes the asset descriptor once the player has been given it.
        context.assets.openFd(path!!).use { player.setDataSource(it.fileDescriptor, it.startOffset, it.length) }
    }

    fun play() = player.prepareAsync()

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        // Before this, the player has no surface to draw into.
        player.setSurface(Surface(surface))
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {}

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        // Returning true lets the TextureView release the texture itself.
        player.setSurface(null)
        return true
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}
}
