/*
 * Holds the prefix for saved file names and takes a path's last segment: "a/b.png" gives "b.png",
 * and "a/" gives null.
 */
package com.syneno.utils

/** Names of the files the app writes. */
object FileNames {
    const val PREFIX = "Syneno_"

    /** The file name at the end of [path]; null when there is none. */
    @JvmStatic
    fun generateName(path: String): String? = path.substringAfterLast('/').ifEmpty { null }
}
