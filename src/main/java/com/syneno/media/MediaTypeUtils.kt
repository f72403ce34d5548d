/*
 * Maps mime strings to the gallery's type codes, ignoring case.
 */
package com.syneno.media

/** Media type codes of the gallery's thumbnails, from mime types: 0 image, 1 GIF, 4 video, -1 other. */
object MediaTypeUtils {
    const val IMAGE = 0
    const val GIF = 1
    const val VIDEO = 4

    @JvmStatic
    fun getMediaType(mime: String?): Int {
        val type = mime?.lowercase() ?: return -1
        return when {
            // Checked before the image/ prefix, else a GIF would be IMAGE; null, or audio/mpeg for
            // example, gives -1.
            type == "image/gif" -> GIF
            type.startsWith("image/") -> IMAGE
            type.startsWith("video/") -> VIDEO
            else -> -1
        }
    }

    @JvmStatic
    fun isImageType(type: Int): Boolean = type == IMAGE || type == GIF

    @JvmStatic
    fun isVideoType(type: Int): Boolean = type == VIDEO
}
