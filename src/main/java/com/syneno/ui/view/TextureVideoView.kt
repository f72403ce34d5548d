/*
 * setVideoFilePath replaces the player and starts preparing the new file. Each MediaPlayer event
 * updates the view's state, then goes to the callback with callbackTag. The Surface is kept in a
 * field, because the texture and the player can become ready in either order. The prepared flag
 * gates every player call that needs a prepared player. startWhenPrepared records whether the
 * caller wants playback. onMeasure can shrink the view to the video's shape.
 */
package com.syneno.ui.view

import android.content.Context
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.view.Surface
import android.view.TextureView

/**
 * A TextureView that plays a video file with a MediaPlayer and passes the player's events, with
 * the tag it was given, to one callback. start() before the player is prepared plays once it is.
 */
class TextureVideoView(context: Context) : TextureView(context), TextureView.SurfaceTextureListener {
    interface PlaybackCallback {
        fun onPrepared(mp: MediaPlayer?, tag: Int)
        fun onCompletion(mp: MediaPlayer?, tag: Int)
        fun onBufferingUpdate(mp: MediaPlayer?, percent: Int, tag: Int)
        fun onVideoSizeChanged(mp: MediaPlayer?, width: Int, height: Int, tag: Int)
        fun onError(mp: MediaPlayer?, what: Int, extra: Int, tag: Int): Boolean
        fun onInfo(mp: MediaPlayer?, what: Int, extra: Int, tag: Int): Boolean
    }

    private var player: MediaPlayer? = null
    private var surface: Surface? = null
    /**
     * Reset by release. Until it is true, start, seekTo and refresh do not touch the player.
     */
    private var prepared = false
    /**
     * Not reset by release, so after start() a newly set video plays as soon as it is prepared.
     */
    private var startWhenPrepared = false
    /**
     * Becomes true on the first rendered frame. It is cleared when the player or the surface goes.
     */
    private var rendering = false
    private var autoAdjustSize = true
    private var videoWidth = 0
    private var videoHeight = 0
    private var callback: PlaybackCallback? = null
    /**
     * Passed back with every callback, so one callback can tell several views apart.
     */
    private var callbackTag = 0

    init {
        surfaceTextureListener = this
    }

    /** Whether the view measures itself to the video's shape. */
    fun setAutoAdjustSize(adjust: Boolean) {
        autoAdjustSize = adjust
        requestLayout()
    }

    fun setPlaybackCallback(callback: PlaybackCallback?, tag: Int) {
        this.callback = callback
        this.callbackTag = tag
    }

    fun setVideoFilePath(path: String) {
        // The old player is released before the new one is made.
        release()
        player = MediaPlayer().apply {
            setOnPreparedListener {
                prepared = true
                callback?.onPrepared(it, callbackTag)
                // Plays now if start() was called while preparing.
                if (startWhenPrepared) it.start()
            }
            setOnCompletionListener { callback?.onCompletion(it, callbackTag) }
            setOnBufferingUpdateListener { mp, percent -> callback?.onBufferingUpdate(mp, percent, callbackTag) }
            setOnVideoSizeChangedListener { mp, width, height ->
                this@TextureVideoView.videoWidth = width
                this@TextureVideoView.videoHeight = height
                // Remeasures for the new video size.
                if (autoAdjustSize) requestLayout()
                callback?.onVideoSizeChanged(mp, width, height, callbackTag)
            }
            // With no callback the result is false, and MediaPlayer then calls the completion
            // listener.
            setOnErrorListener { mp, what, extra -> callback?.onError(mp, what, extra, callbackTag) ?: false }
            setOnInfoListener { mp, what, extra ->
                if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) rendering = true
                callback?.onInfo(mp, what, extra, callbackTag) ?: false
            }
            // When the texture is already available, the new player draws into it at once.
            // Otherwise onSurfaceTextureAvailable attaches it.
            surface?.let { setSurface(it) }
            setDataSource(path)
            prepareAsync()
        }
    }

    fun start() {
        startWhenPrepared = true
        // Before preparation this only records the wish, and the prepared listener starts
        // playback.
        if (prepared) player?.start()
    }

    fun pause() {
        startWhenPrepared = false
        // pause also cancels a pending start.
        if (isPlaying()) player?.pause()
    }

    /** Pauses and goes back to the start. */
    fun stop() {
        pause()
        // Back to 0 only once prepared. Before that a fresh player starts at 0 anyway.
        if (prepared) player?.seekTo(0)
    }

    fun seekTo(ms: Int) {
        if (prepared) player?.seekTo(ms)
    }

    /**
     * false before preparation, whatever the player would report.
     */
    fun isPlaying(): Boolean = prepared && player?.isPlaying == true

    /** Whether the video has drawn a frame into the view. */
    fun isRendering(): Boolean = rendering

    /** Draws the current frame again, into the texture and the view. */
    fun refresh() {
        // Only when prepared and paused: seeking to the current position asks the player for that
        // frame again. While playing, new frames arrive anyway.
        if (prepared && !isPlaying()) player?.let { it.seekTo(it.currentPosition) }
        invalidate()
    }

    fun release() {
        // The player is dropped along with the prepared and rendering state, so the next
        // setVideoFilePath starts clean.
        player?.release()
        player = null
        prepared = false
        rendering = false
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        if (autoAdjustSize && videoWidth > 0 && videoHeight > 0) {
            // Fits the video inside the measured size. For 1080x1080 and a 1920x1080 video, scale
            // = min(0.5625, 1.0), which gives 1080x607.
            val scale = minOf(measuredWidth.toFloat() / videoWidth, measuredHeight.toFloat() / videoHeight)
            setMeasuredDimension((videoWidth * scale).toInt(), (videoHeight * scale).toInt())
        }
    }

    override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
        // The Surface is kept for players made later, and any current player gets it now.
        surface = Surface(texture).also { player?.setSurface(it) }
    }

    override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) {}

    override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean {
        // The player is detached before the Surface is released, so it never draws into a released
        // Surface.
        player?.setSurface(null)
        surface?.release()
        surface = null
        rendering = false
        return true
    }

    override fun onSurfaceTextureUpdated(texture: SurfaceTexture) {}
}
