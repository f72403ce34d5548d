/*
 * Null-safe file checks: a null or empty path never exists, and deleting a null file gives false
 * while deleting an absent one gives true.
 */
package com.android.absbase.utils

import java.io.File

object FileUtils {
    @JvmStatic
    fun isFileExists(path: String?): Boolean = !path.isNullOrEmpty() && File(path).exists()

    /** Deletes [file]; true when it is gone afterwards. */
    @JvmStatic
    fun deleteFile(file: File?): Boolean = file != null && (!file.exists() || file.delete())
}
