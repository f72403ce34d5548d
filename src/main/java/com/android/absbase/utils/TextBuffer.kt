package com.android.absbase.utils

import java.io.Writer
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicInteger

/**
 * Keeps appended strings as separate chunks with a running total of their lengths. The concurrent
 * queue lets writeTo read while threads append; append and clear hold the buffer's lock, so the
 * total always counts the chunks kept.
 */
class TextBuffer : Iterable<String> {
  private var chunks = ConcurrentLinkedQueue<String>()
  private var totalLength = AtomicInteger(0)
  @Synchronized
  fun append(str: String): Int {
    val deltaLen = str.length
    chunks.add(str)
    return totalLength.addAndGet(deltaLen)
  }

  /**
   * Copies chunks through tmpBuffer and writes each time it fills. A null writer, or a null or
   * empty buffer, does nothing. With size 4 and "abcdef", it writes "abcd" and then "ef". A failed
   * write or flush throws its error on.
   */
  fun writeTo(w: Writer?, tmpBuffer: CharArray?) {
    if (w == null || tmpBuffer == null || tmpBuffer.size == 0) {
      return
    }
    val bufLen = tmpBuffer.size
    try {
      var ptr = 0
      var freeInBuf = bufLen
      for (s in this) {
        var left = s.length
        var offset = 0
        while (left > 0) {
          var len = Math.min(freeInBuf, left)
          s.toCharArray(tmpBuffer, ptr, offset, offset + len)
          freeInBuf -= len
          ptr += len
          if (freeInBuf == 0) {
            w.write(tmpBuffer, 0, bufLen)
            freeInBuf = bufLen
            ptr = 0
          }
          left -= len
          offset += len
        }
      }
      if (ptr > 0) w.write(tmpBuffer, 0, ptr)
      w.flush()
    } catch (e: Exception) {
      e.printStackTrace()
      throw e
    }
  }

  fun length(): Int {
    return totalLength.get()
  }

  @Synchronized
  fun clear() {
    chunks.clear()
    totalLength.set(0)
  }

  override fun iterator(): Iterator<String> {
    return chunks.iterator()
  }
}
