/*
 * Reads gallery media into ThumbnailBean lists from two sources. The first is a MediaStore query
 * over the image and video tables, merged and cached in media under the object's lock. The second
 * is a walk of the vault folder, read fresh on every call. loadMedia serves copies of the cache
 * until a refresh or release. addHead moves a picture into the vault through
 * VaultHelper.writeHidden and reports the result to an ItemListener.
 */
package com.syneno.function.gallery.utils

import android.content.ContentUris
import android.net.Uri
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import com.android.absbase.App
import com.syneno.bean.LocalMedia
import com.syneno.bean.ThumbnailBean
import com.syneno.media.MediaTypeUtils
import java.io.File
import java.io.IOException

/**
 * The gallery's media: the device's photos and videos from MediaStore, newest first, kept until
 * [release] or a refreshing load; and the secret vault's files, one folder per album.
 */
object ThumbnailRepository {
    /**
     * Null until the first load and again after release; only loadMedia and release touch it, and
     * both hold the object's lock.
     */
    private var media: ArrayList<ThumbnailBean>? = null

    @Synchronized
    fun loadMedia(refresh: Boolean): ArrayList<ThumbnailBean> {
        val cached = media
        // Callers always get a new list, so adding or removing entries never alters the cache; the
        // beans themselves are shared.
        if (cached != null && !refresh) return ArrayList(cached)
        val list = ArrayList<ThumbnailBean>()
        query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, list)
        query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, list)
        // Images go in before videos and the sort is stable, so a photo and a video with the same
        // date keep that order.
        list.sortByDescending { it.date }
        media = list
        return ArrayList(list)
    }

    private fun query(table: Uri, into: ArrayList<ThumbnailBean>) {
        val columns = arrayOf(
            MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.MIME_TYPE,
            MediaStore.MediaColumns.DATE_MODIFIED, MediaStore.MediaColumns.BUCKET_DISPLAY_NAME,
            MediaStore.MediaColumns.ORIENTATION, MediaStore.MediaColumns.DURATION
        )
        App.context.contentResolver.query(table, columns, null, null, null)?.use { c ->
            while (c.moveToNext()) {
                val bean = ThumbnailBean()
                bean.uri = ContentUris.withAppendedId(table, c.getLong(0))
                bean.path = c.getString(1)
                bean.type = MediaTypeUtils.getMediaType(c.getString(2))
                // DATE_MODIFIED is in seconds; times 1000 gives ms (5 becomes 5000), the unit
                // File.lastModified uses for vault items.
                bean.date = c.getLong(3) * 1000L
                bean.time = bean.date
                bean.bucket = c.getString(4)
                bean.degree = c.getInt(5)
                bean.duration = c.getLong(6)
                into.add(bean)
            }
        }
    }

    fun getVaultDir(): File = File(App.context.filesDir, "vault")

    /** The vault's files; the folder each is in is its album. */
    fun loadVault(): ArrayList<ThumbnailBean> {
        val list = ArrayList<ThumbnailBean>()
        // A file right in the vault folder gets the album name vault and a deeper one its own
        // folder's name; an extension with no known mime type gives type -1.
        getVaultDir().walk().filter { it.isFile }.forEach { file ->
            val bean = ThumbnailBean()
            bean.uri = Uri.fromFile(file)
            bean.path = file.path
            bean.type = MediaTypeUtils.getMediaType(MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase()))
            bean.date = file.lastModified()
            bean.time = bean.date
            bean.bucket = file.parentFile!!.name
            list.add(bean)
        }
        list.sortByDescending { it.date }
        return list
    }

    /** The vault's record of a picture moved into it: where it is now and the path it had. */
    fun toLocal(bean: ThumbnailBean): LocalMedia =
        LocalMedia(File(bean.sourcePath).length(), bean.time, bean.path, bean.sourcePath)

    /**
     * Moves the file into the vault's newest album folder ("vault") and reports the moved item, or
     * the failure.
     */
    fun addHead(media: LocalMedia, listener: ItemListener) {
        val source = File(media.path)
        // The target folder sits inside the vault folder, so the moved item's album is vault; a
        // file of the same name there is overwritten.
        val target = File(File(getVaultDir(), "vault"), source.name)
        try {
            VaultHelper.writeHidden(source, target)
        } catch (e: IOException) {
            listener.onItemChanged("encrypt_failed", media)
            return
        }
        source.delete()
        // The reported size is the source size plus the three hidden bytes.
        listener.onItemAdded(LocalMedia(target.length(), media.time, target.path, media.path))
    }

    @Synchronized
    fun release() {
        media = null
    }
}
