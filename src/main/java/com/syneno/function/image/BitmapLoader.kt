package com.syneno.function.image

/** Loads, copies and saves the editors' bitmaps. */
object BitmapLoader {
    /** The longest side, in pixels, that an editor works at. */
    const val MAX_SIZE = 2048
}
