/*
 * Decodes every frame of a file up front into memory and keeps each frame's delay beside it.
 * Playback runs on a main-thread Handler: start posts next, and each advance shows the next frame
 * and posts itself again with that frame's delay. Time lookups walk the delays, and recycle frees
 * all the bitmaps.
 */
package com.syneno.media.gif

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import com.bumptech.glide.gifdecoder.GifDecoder
import com.bumptech.glide.gifdecoder.StandardGifDecoder
import com.syneno.function.gallery.utils.VaultHelper
import java.io.IOException

/**
 * The frames of a GIF file, decoded with Glide's GIF decoder. Playing hands each frame to the frame
 * listener on the main thread after the previous frame's delay. A file that cannot be read has no
 * frames.
 */
class GifFrame(path: String) {
    /** Receives the frames while the GIF plays. */
    interface FrameListener {
        fun setFrameBitmap(bitmap: Bitmap)
    }

    private val frames = ArrayList<Bitmap>()
    private val delays = ArrayList<Int>()
    val width: Int
    val height: Int
    /** Sum of the frame delays, in ms. */
    val duration: Int
    val frameCount: Int get() = frames.size
    var isRecycled = false
        private set
    private var index = 0
    private var loopCount = 0
    private var loops = 0
    private var listener: FrameListener? = null
    private val handler = Handler(Looper.getMainLooper())
    private val next = Runnable { advance() }

    init {
        // Nothing is pooled: every request makes a new allocation, and released ones are left to
        // garbage collection.
        val decoder = StandardGifDecoder(object : GifDecoder.BitmapProvider {
            override fun obtain(width: Int, height: Int, config: Bitmap.Config): Bitmap = Bitmap.createBitmap(width, height, config)
            override fun release(bitmap: Bitmap) {}
            override fun obtainByteArray(size: Int) = ByteArray(size)
            override fun release(bytes: ByteArray) {}
            override fun obtainIntArray(size: Int) = IntArray(size)
            override fun release(array: IntArray) {}
        })
        decoder.setDefaultBitmapConfig(Bitmap.Config.ARGB_8888)
        val status = try {
            // readBytes strips a vault file's hidden bytes, so vault GIFs decode too.
            decoder.read(VaultHelper.readBytes(path))
        } catch (e: IOException) {
            GifDecoder.STATUS_OPEN_ERROR
        }
        if (status == GifDecoder.STATUS_OK) {
            for (i in 0 until decoder.frameCount) {
                decoder.advance()
                // A null frame ends decoding early, which keeps frames and delays the same length.
                val frame = decoder.nextFrame ?: break
                frames.add(frame.copy(Bitmap.Config.ARGB_8888, false))
                delays.add(decoder.getDelay(i))
            }
        }
        width = decoder.width
        height = decoder.height
        duration = delays.sum()
    }

    /** The frame shown now. */
    val bitmap: Bitmap? get() = frames.getOrNull(index)

    fun getFrame(index: Int): Bitmap? = frames.getOrNull(index)

    /** Index of the frame shown at a time in ms; a time past the end gives the last frame, no frames -1. */
    fun getFrameIndex(time: Int): Int {
        var rest = time
        for (i in delays.indices) {
            // With delays 100, 50, 200, time 120 leaves 20 after frame 0 and returns 1; time 400
            // runs out and returns the last index, 2.
            if (rest < delays[i]) return i
            rest -= delays[i]
        }
        return frames.size - 1
    }

    fun getFrameAt(time: Int): Bitmap? = getFrame(getFrameIndex(time))

    /** How many times the GIF plays before it stops on its last frame; 0 plays on and on. */
    fun setLoopCount(count: Int) {
        loopCount = count
    }

    fun setFrameListener(listener: FrameListener?) {
        this.listener = listener
    }

    /** Shows the frame at [time]: the frame listener gets it at once. */
    fun seekTo(time: Int) {
        // Clamped to 0 so that an empty GIF keeps a valid index; nothing is sent then.
        index = maxOf(getFrameIndex(time), 0)
        frames.getOrNull(index)?.let { listener?.setFrameBitmap(it) }
    }

    fun start() {
        handler.removeCallbacks(next)
        loops = 0
        // loops restarts but index does not, so playback resumes from the frame last shown and
        // waits that frame's delay first.
        if (frames.isNotEmpty()) handler.postDelayed(next, delays[index].toLong())
    }

    fun stop() {
        handler.removeCallbacks(next)
    }

    private fun advance() {
        if (index == frames.size - 1) {
            loops++
            if (loopCount in 1..loops) return
            index = 0
        } else {
            index++
        }
        listener?.setFrameBitmap(frames[index])
        handler.postDelayed(next, delays[index].toLong())
    }

    fun recycle() {
        stop()
        // Stops playback first so that no posted advance touches the freed bitmaps.
        frames.forEach { it.recycle() }
        frames.clear()
        isRecycled = true
    }
}
