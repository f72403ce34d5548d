// Stand-in for the phone's media store (android.provider.MediaStore, the host's provider): lists
// the image and video files under one folder as its images and video tables. The folder is the
// system property "syneno.media.dir", by default "media" under the app's external files dir.
// Answers queries (any of its columns, "col = ?" terms joined by AND, one "col [ASC|DESC]" sort),
// deletes files, records files that are already in the folder, and notifies observers of the table.
package com.syneno.stub.media

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import java.io.File
import java.io.FileNotFoundException

class MediaStoreProvider : ContentProvider() {
    private val ids = HashMap<String, Long>()

    fun root(): File = File(System.getProperty("syneno.media.dir")
        ?: File(context!!.getExternalFilesDir(null), "media").path)

    override fun onCreate(): Boolean = true

    private fun table(uri: Uri): String = if (uri.pathSegments.contains("video")) "video/" else "image/"

    private fun tableUri(uri: Uri): Uri =
        if (table(uri) == "video/") MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI

    private fun mime(file: File): String? = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase())

    /** The rows of the uri's table (one row for a uri with an id), each as column to value. */
    @Synchronized
    private fun rows(uri: Uri): List<Map<String, Any?>> {
        val id = uri.lastPathSegment?.toLongOrNull()
        return root().walk().filter { it.isFile && mime(it)?.startsWith(table(uri)) == true }.map { file ->
            val rowId = ids.getOrPut(file.path) { ids.size + 1L }
            mapOf(
                MediaStore.MediaColumns._ID to rowId, MediaStore.MediaColumns.DATA to file.path,
                MediaStore.MediaColumns.DISPLAY_NAME to file.name, MediaStore.MediaColumns.MIME_TYPE to mime(file),
                MediaStore.MediaColumns.SIZE to file.length(), MediaStore.MediaColumns.DATE_ADDED to file.lastModified() / 1000,
                MediaStore.MediaColumns.DATE_MODIFIED to file.lastModified() / 1000, MediaStore.MediaColumns.DATE_TAKEN to file.lastModified(),
                MediaStore.MediaColumns.BUCKET_DISPLAY_NAME to file.parentFile!!.name,
                MediaStore.MediaColumns.BUCKET_ID to file.parentFile!!.path.hashCode(),
                MediaStore.MediaColumns.ORIENTATION to 0, MediaStore.MediaColumns.DURATION to 0L
            )
        }.filter { id == null || it[MediaStore.MediaColumns._ID] == id }.toList()
    }

    private fun select(uri: Uri, selection: String?, args: Array<out String>?): List<Map<String, Any?>> {
        // Only "col = ?" terms joined by AND are read, in argument order; the real store takes any
        // SQL WHERE clause.
        val terms = selection?.split(Regex("(?i)\\s+AND\\s+"))?.map { it.substringBefore("=").trim() } ?: emptyList()
        return rows(uri).filter { row -> terms.withIndex().all { (i, column) -> row[column]?.toString() == args?.get(i) } }
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sortOrder: String?): Cursor {
        var rows = select(uri, selection, args)
        if (sortOrder != null) {
            val (column, direction) = (sortOrder.trim().split(Regex("\\s+")) + "ASC")
            rows = rows.sortedWith(compareBy { it[column] as Comparable<Any>? })
            if (direction.equals("DESC", true)) rows = rows.reversed()
        }
        val columns = projection ?: rows.firstOrNull()?.keys?.toTypedArray() ?: arrayOf(MediaStore.MediaColumns._ID)
        val cursor = MatrixCursor(columns)
        rows.forEach { row -> cursor.addRow(columns.map { row[it] }) }
        cursor.setNotificationUri(context!!.contentResolver, tableUri(uri))
        return cursor
    }

    /** Deletes the rows' files, as the media store does. */
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?): Int {
        val gone = select(uri, selection, args).count { File(it[MediaStore.MediaColumns.DATA] as String).delete() }
        if (gone > 0) context!!.contentResolver.notifyChange(tableUri(uri), null)
        return gone
    }

    /** Records a file already written into the folder (its DATA value) and returns its uri. */
    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        // Gives null unless the DATA file already exists here; the real media store creates the
        // row and file from the values.
        val path = values?.getAsString(MediaStore.MediaColumns.DATA) ?: return null
        val row = rows(tableUri(uri)).firstOrNull { it[MediaStore.MediaColumns.DATA] == path } ?: return null
        context!!.contentResolver.notifyChange(tableUri(uri), null)
        return ContentUris.withAppendedId(tableUri(uri), row[MediaStore.MediaColumns._ID] as Long)
    }

    /**
     * Changes nothing, unlike the real media store, which updates matching rows.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?): Int = 0

    override fun getType(uri: Uri): String? = rows(uri).singleOrNull()?.get(MediaStore.MediaColumns.MIME_TYPE) as String?

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val path = rows(uri).singleOrNull()?.get(MediaStore.MediaColumns.DATA) as String? ?: throw FileNotFoundException(uri.toString())
        return ParcelFileDescriptor.open(File(path), ParcelFileDescriptor.parseMode(mode))
    }
}
