/*
 * Holds an export choice as two read-only integers, set by the constructor and returned unchanged
 * by the getters.
 */
package com.syneno.bean

/** An export choice: the longer side in pixels ([level]) and the format (1 GIF, else MP4). */
class VideoQuality(private val level: Int, private val format: Int) {
    fun getLevel(): Int = level

    fun getFormat(): Int = format
}
