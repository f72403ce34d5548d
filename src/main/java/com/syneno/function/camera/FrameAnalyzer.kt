package com.syneno.function.camera

import android.annotation.SuppressLint
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import java.nio.ByteBuffer
import java.util.ArrayDeque
import java.util.concurrent.TimeUnit

internal class FrameAnalyzer : ImageAnalysis.Analyzer {

  /**
   * Indicates how many frames should be held for analyze.
   */
  private val maxFrameCount = 8

  private val frameTimestamps = ArrayDeque<Long>(5)

  private val listeners = ArrayList<(Double) -> Unit>()

  /**
   * The fps of the image analyze.
   */
  var fps: Double = -1.0
    private set

  fun addListener(listener: (Double) -> Unit): Boolean {
    return listeners.add(listener)
  }

  private var lastReportMillis:Long = 0

  @SuppressLint("UnsafeExperimentalUsageError")
  override fun analyze(image: ImageProxy) {

    // With no listeners nothing is recorded, so fps stays at its last value.
    if (listeners.isEmpty()) {
      image.close()
      return
    }
    frameTimestamps.push(System.currentTimeMillis())
    // push() adds at the front, so the newest time is first and removeLast() drops the oldest; at
    // most maxFrameCount - 1 (7) times are kept.
    while (frameTimestamps.size >= maxFrameCount) {
      frameTimestamps.removeLast()
    }
    val timestampFirst = frameTimestamps.peekFirst()
    val timestampLast = frameTimestamps.peekLast()
    // Frames per second is the gaps between the times divided by the newest-to-oldest span. For
    // example, 7 times spanning 210 ms give 1 / (210 / 6) * 1000 ≈ 28.6.
    fps = 1.0 / ((timestampFirst - timestampLast).toDouble() / (frameTimestamps.size - 1).toDouble()) * 1000.0

    // Listeners are told at most once per second of frame time.
    if (frameTimestamps.first - lastReportMillis < TimeUnit.SECONDS.toMillis(1)) {
      image.close()
      return
    }

    // Average of the unsigned byte values of the first plane
    val buffer = image.planes[0].buffer
    val value = buffer.readBytes().map {
      it.toInt() and 0xFF
    }.average()
    listeners.forEach {
      it(value)
    }
    lastReportMillis = frameTimestamps.first
    image.close()

  }

  private fun ByteBuffer.readBytes(): ByteArray {
    // Rewind so the whole plane is read from its start, whatever position earlier reads left.
    rewind()
    return ByteArray(remaining()).also {
      get(it)
    }
  }
}
