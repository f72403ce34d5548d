/*
 * Runs on AsyncTask's worker thread. doInBackground builds a lazy sequence with one frame per
 * phase step of the loop, and writeGif or writeMp4 pull and encode the frames one by one. Each
 * frame is ShapeStore.warp of the photo with the frozen masked photo laid over it, then scaled
 * down and marked. Progress and errors are posted to the main thread and read the listener only
 * when they run. The finished file reaches the listener through onPostExecute. The setters are
 * read during the run, so they belong before execute.
 */
package com.syneno.function.di.openglutil

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import android.os.Handler
import android.os.Looper
import com.syneno.function.di.model.Project
import com.syneno.function.di.render.FeatherRenderer
import com.syneno.function.di.render.MaskEditor
import com.syneno.function.di.render.ShapeStore
import com.syneno.utils.AsyncTask
import java.io.File
import java.io.OutputStream

/**
 * Renders one loop of the project's animation and writes it as a GIF or an MP4 video (the
 * device's H.264 encoder). execute(outputPath, template, format): format 1 is GIF; the template
 * is the app's mark, drawn in a corner of a final (not preview) export.
 */
class ExportTask(private val context: Context?, private val project: Project) : AsyncTask<Any, Int, File>() {
    interface Listener {
        fun onProgress(progress: Int)
        fun onComplete(file: File)
        fun onStatus(status: Int)
        fun onError(message: String)
    }

    private val main = Handler(Looper.getMainLooper())
    private var duration = Project.DURATION
    private var quality = 480
    private var preview = false
    private var listener: Listener? = null
    /** The photo where the mask is painted, held still over every frame. */
    private val frozen by lazy {
        // An inset of half the radius leaves the points where they are.
        val radius = MaskEditor.getMaskRadius()
        val mask = FeatherRenderer.getInstance().renderMask(project, radius, 1000f, radius / 2f, Bitmap.Config.ARGB_8888)
        // DST_IN keeps each photo pixel in proportion to the mask's alpha, so the copy holds only
        // the painted area. Being lazy, it is built once, at the first frame, on the worker.
        project.sourceBitmap.copy(Bitmap.Config.ARGB_8888, true).also {
            Canvas(it).drawBitmap(mask, 0f, 0f, Paint().apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN) })
        }
    }

    fun setDuration(duration: Long) {
        this.duration = duration
    }

    /** The longer side of the export, in pixels. */
    fun setQuality(quality: Int) {
        this.quality = quality
    }

    fun setPreview(preview: Boolean) {
        this.preview = preview
    }

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    /** Drops the listener, so a cancelled export reports no progress, result or error. */
    fun cancel() {
        // The frames still render and the file is still written; only the reports are lost.
        listener = null
    }

    override fun doInBackground(vararg params: Any): File? = try {
        val file = File(params[0] as String)
        val gif = params[2] == 1
        // GIF runs at 10 fps, so each frame's delay is 100 / 10 = 10 hundredths of a second; video
        // runs at 25 fps.
        val fps = if (gif) 10 else 25
        // One loop at 3000 ms gives 30 GIF frames or 75 video frames, and there is always at least
        // one frame.
        val count = (duration * fps / 1000).toInt().coerceAtLeast(1)
        // Each frame is rendered only when the writer takes it. Progress runs from 1 to below 100:
        // with 30 frames, frame 0 reports 1 and frame 29 reports 1 + 2871 / 30 = 96.
        val frames = (0 until count).asSequence().map { i ->
            main.post { listener?.onProgress(1 + i * 99 / count) }
            // Phase i / count stops one step short of 1, since phase 1 draws the same picture as
            // phase 0.
            frame(i / count.toFloat(), params[1] as Bitmap?)
        }
        if (gif) file.outputStream().use { writeGif(it, frames, 100 / fps) } else writeMp4(file, frames, fps)
        file
    } catch (e: Exception) {
        // Any failure, including an encoder error, becomes onError, and the null result makes
        // onPostExecute skip onComplete.
        main.post { listener?.onError(e.toString()) }
        null
    }

    override fun onPostExecute(result: File?) {
        result?.let { listener?.onComplete(it) }
    }

    /** The frame at phase t, scaled to the quality (never up), even-sized for the encoder. */
    private fun frame(t: Float, template: Bitmap?): Bitmap {
        // warp returns a new bitmap at the photo's size, so the frozen photo lies over it at (0,
        // 0) unscaled.
        val warped = ShapeStore.warp(project.sourceBitmap, project.points, t).also { Canvas(it).drawBitmap(frozen, 0f, 0f, null) }
        // A 1080 × 1920 photo at quality 480 scales by 0.25 to 270 × 480; a smaller photo stays at
        // scale 1.
        val scale = minOf(1f, quality / maxOf(warped.width, warped.height).toFloat())
        // Rounded down to even, e.g. 481 to 480, because nv12 stores one colour pair per 2 × 2
        // block.
        val w = (warped.width * scale).toInt() / 2 * 2
        val h = (warped.height * scale).toInt() / 2 * 2
        val out = Bitmap.createScaledBitmap(warped, w, h, true).copy(Bitmap.Config.ARGB_8888, true)
        if (!preview && template != null) {
            // The mark is a square an eighth of the width, 4 px in from the bottom-right corner;
            // at 270 × 480 it is 33 px at (233, 443).
            val side = w / 8
            Canvas(out).drawBitmap(Bitmap.createScaledBitmap(template, side, side, true), (w - side - 4).toFloat(), (h - side - 4).toFloat(), null)
        }
        return out
    }

    companion object {
        /** A looping GIF with a 6×6×6 colour cube, [delay] in 1/100 s per frame. */
        @JvmStatic
        fun writeGif(out: OutputStream, frames: Sequence<Bitmap>, delay: Int) {
            // The header needs the size, so it is written when the first frame arrives. An empty
            // sequence writes only the trailer byte.
            var header = false
            frames.forEach { f ->
                if (!header) {
                    out.write("GIF89a".toByteArray())
                    short(out, f.width); short(out, f.height)
                    out.write(byteArrayOf(0xF7.toByte(), 0, 0))
                    // Of the 256 table entries, entry i of the first 216 has red level i / 36,
                    // green i / 6 % 6 and blue i % 6, each times 51. The rest are black.
                    for (i in 0 until 256) {
                        if (i < 216) out.write(byteArrayOf((i / 36 * 51).toByte(), (i / 6 % 6 * 51).toByte(), (i % 6 * 51).toByte()))
                        else out.write(byteArrayOf(0, 0, 0))
                    }
                    out.write(byteArrayOf(0x21, 0xFF.toByte(), 11) + "NETSCAPE2.0".toByteArray() + byteArrayOf(3, 1, 0, 0, 0))
                    header = true
                }
                // Each frame gets its delay, an image descriptor covering the whole screen, and
                // code size 8 for the LZW data.
                out.write(byteArrayOf(0x21, 0xF9.toByte(), 4, 0)); short(out, delay); out.write(byteArrayOf(0, 0))
                out.write(0x2C); short(out, 0); short(out, 0); short(out, f.width); short(out, f.height); out.write(0)
                out.write(8)
                lzw(out, f)
            }
            out.write(0x3B)
        }

        private fun short(out: OutputStream, v: Int) {
            out.write(v and 0xFF); out.write(v shr 8 and 0xFF)
        }

        /** 9-bit codes, one per pixel, with a clear code often enough that the code size never grows. */
        private fun lzw(out: OutputStream, f: Bitmap) {
            val data = java.io.ByteArrayOutputStream()
            var bits = 0L
            var count = 0
            fun code(c: Int) {
                // Codes are packed least significant bit first, and each whole byte is written as
                // soon as 8 bits gather.
                bits = bits or (c.toLong() shl count)
                count += 9
                while (count >= 8) { data.write((bits and 0xFF).toInt()); bits = bits shr 8; count -= 8 }
            }
            val pixels = IntArray(f.width * f.height).also { f.getPixels(it, 0, f.width, 0, 0, f.width, f.height) }
            // After a clear code (256), a decoder adds one table entry per code, starting at 258.
            // Clearing every 250 pixels keeps the table below 512, where codes would widen to 10
            // bits.
            pixels.forEachIndexed { i, p ->
                if (i % 250 == 0) code(256)
                // Each channel rounds to the nearest of six levels: (200, 100, 30) gives levels 4,
                // 2, 1, so index 4 × 36 + 2 × 6 + 1 = 157, which the table shows as (204, 102,
                // 51).
                code((Color.red(p) + 25) / 51 * 36 + (Color.green(p) + 25) / 51 * 6 + (Color.blue(p) + 25) / 51)
            }
            // 257 ends the data, and then the partial last byte is flushed.
            code(257)
            if (count > 0) data.write((bits and 0xFF).toInt())
            val bytes = data.toByteArray()
            // The data goes out in sub-blocks of at most 255 bytes, each led by its length; a
            // zero-length block ends the image.
            for (start in bytes.indices step 255) {
                val len = minOf(255, bytes.size - start)
                out.write(len); out.write(bytes, start, len)
            }
            out.write(0)
        }

        /** H.264 in MP4 through the device's encoder, fed YUV 4:2:0 semi-planar frames. */
        private fun writeMp4(file: File, frames: Sequence<Bitmap>, fps: Int) {
            var codec: MediaCodec? = null
            var muxer: MediaMuxer? = null
            var track = -1
            val info = MediaCodec.BufferInfo()
            var index = 0L
            // drain moves encoded output into the muxer. Without end, it returns once the encoder
            // has nothing ready; with end, it keeps waiting until the end-of-stream buffer comes
            // out.
            fun drain(end: Boolean) {
                while (true) {
                    val out = codec!!.dequeueOutputBuffer(info, 10_000)
                    when {
                        // The track can be added only once the encoder reports its format, and
                        // samples can be written only after the muxer starts.
                        out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> { track = muxer!!.addTrack(codec!!.outputFormat); muxer!!.start() }
                        out >= 0 -> {
                            // Codec config buffers are skipped, since the track's format already
                            // carries that data.
                            if (track >= 0 && info.size > 0 && info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0)
                                muxer!!.writeSampleData(track, codec!!.getOutputBuffer(out)!!, info)
                            codec!!.releaseOutputBuffer(out, false)
                            if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) return
                        }
                        !end -> return
                    }
                }
            }
            frames.forEach { f ->
                if (codec == null) {
                    // Built on the first frame because the format needs the frame size, which
                    // every frame shares.
                    val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, f.width, f.height).apply {
                        setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)
                        // Four bits per pixel per second: 480 × 270 gives 518,400 bit/s, with a
                        // key frame every second.
                        setInteger(MediaFormat.KEY_BIT_RATE, f.width * f.height * 4)
                        setInteger(MediaFormat.KEY_FRAME_RATE, fps)
                        setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)
                    }
                    codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC).apply {
                        configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                        start()
                    }
                    muxer = MediaMuxer(file.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
                }
                val input = codec!!.dequeueInputBuffer(-1)
                val yuv = nv12(f)
                codec!!.getInputBuffer(input)!!.put(yuv)
                // Times are in microseconds: at 25 fps, frame 3 is at 120,000.
                codec!!.queueInputBuffer(input, 0, yuv.size, index++ * 1_000_000 / fps, 0)
                drain(false)
            }
            // An empty buffer flagged end of stream, timed one frame after the last, makes the
            // encoder flush.
            val last = codec!!.dequeueInputBuffer(-1)
            codec!!.queueInputBuffer(last, 0, 0, index * 1_000_000 / fps, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
            drain(true)
            codec!!.stop(); codec!!.release()
            muxer!!.stop(); muxer!!.release()
        }

        private fun nv12(f: Bitmap): ByteArray {
            val w = f.width
            val h = f.height
            val px = IntArray(w * h).also { f.getPixels(it, 0, w, 0, 0, w, h) }
            // A full Y plane of w × h bytes, followed by w × h / 2 bytes of interleaved U, V
            // pairs, one pair per 2 × 2 block.
            val out = ByteArray(w * h * 3 / 2)
            for (y in 0 until h) for (x in 0 until w) {
                val p = px[y * w + x]
                val r = Color.red(p); val g = Color.green(p); val b = Color.blue(p)
                // This is the usual limited-range integer conversion: white (255, 255, 255) gives
                // Y 235, with U and V at 128. shr binds after the additions, so the + 128 rounds
                // before the shift.
                out[y * w + x] = ((66 * r + 129 * g + 25 * b + 128 shr 8) + 16).toByte()
                if (y % 2 == 0 && x % 2 == 0) {
                    // A UV row is w bytes holding w / 2 pairs, so the pair for an even x starts at
                    // byte x of row y / 2.
                    val uv = w * h + y / 2 * w + x
                    out[uv] = ((-38 * r - 74 * g + 112 * b + 128 shr 8) + 128).toByte()
                    out[uv + 1] = ((112 * r - 94 * g - 18 * b + 128 shr 8) + 128).toByte()
                }
            }
            return out
        }
    }
}
