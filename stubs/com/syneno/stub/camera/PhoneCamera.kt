// Stand-in for the phone's camera (a device, which a JVM has not): it sees the picture that the
// run sets as its scene. While open it hands that picture to the preview, sends a frame to the
// analyzer every 33 ms (an ImageProxy whose one plane is the picture's luma), and a capture gives
// a copy of the picture. Without a scene it does not open.
package com.syneno.stub.camera

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.Rect
import android.media.Image
import android.os.Handler
import android.os.Looper
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.impl.TagBundle
import androidx.camera.core.impl.utils.ExifData
import java.nio.ByteBuffer

object PhoneCamera {
    @JvmStatic
    var scene: Bitmap? = null
    private val handler = Handler(Looper.getMainLooper())
    private var analyzer: ImageAnalysis.Analyzer? = null
    private val frame = object : Runnable {
        override fun run() {
            val picture = scene ?: return
            analyzer?.analyze(Frame(picture))
            handler.postDelayed(this, 33)
        }
    }

    /** The preview picture, or null when there is no camera to open. */
    fun open(analyzer: ImageAnalysis.Analyzer): Bitmap? {
        val picture = scene ?: return null
        this.analyzer = analyzer
        handler.removeCallbacks(frame)
        handler.postDelayed(frame, 33)
        return picture
    }

    fun capture(): Bitmap? = scene?.copy(Bitmap.Config.ARGB_8888, true)

    fun close() {
        handler.removeCallbacks(frame)
        analyzer = null
    }

    private class Frame(picture: Bitmap) : ImageProxy, ImageProxy.PlaneProxy, ImageInfo {
        private val w = picture.width
        private val h = picture.height
        private val luma: ByteBuffer = ByteBuffer.allocate(w * h).apply {
            val pixels = IntArray(w * h)
            picture.getPixels(pixels, 0, w, 0, 0, w, h)
            pixels.forEach { put(((Color.red(it) * 299 + Color.green(it) * 587 + Color.blue(it) * 114) / 1000).toByte()) }
        }
        private var crop = Rect(0, 0, w, h)
        private val time = System.nanoTime()

        /**
         * Closing only clears the buffer, and the next frame comes after 33 ms either way, whereas
         * CameraX's analysis delivers no new frame until the previous ImageProxy is closed.
         */
        override fun close() {
            luma.clear()
        }
        override fun getCropRect(): Rect = crop
        override fun setCropRect(rect: Rect?) {
            crop = rect ?: Rect(0, 0, w, h)
        }
        /**
         * The frame is Y8 with one plane, while CameraX's ImageAnalysis gives YUV_420_888 frames
         * with three planes by default.
         */
        override fun getFormat(): Int = ImageFormat.Y8
        override fun getHeight(): Int = h
        override fun getWidth(): Int = w
        override fun getPlanes(): Array<ImageProxy.PlaneProxy> = arrayOf(this)
        override fun getImageInfo(): ImageInfo = this
        override fun getImage(): Image? = null
        override fun getRowStride(): Int = w
        override fun getPixelStride(): Int = 1
        override fun getBuffer(): ByteBuffer = luma
        override fun getTagBundle(): TagBundle = TagBundle.emptyBundle()
        override fun getTimestamp(): Long = time
        override fun getRotationDegrees(): Int = 0
        override fun populateExifData(exifBuilder: ExifData.Builder) {
            exifBuilder.setOrientationDegrees(0)
        }
    }
}
