/*
 * Stores files in an app-private vault with three random bytes inserted, and lets the rest of the
 * app read them back. Image loaders get bytes, editors and decoders get a stream, and players get
 * a cached plain copy. Every reader first checks inVault on the path and otherwise falls back to
 * ordinary file or content access.
 */
package com.syneno.function.gallery.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import com.android.absbase.App
import com.syneno.bean.ThumbnailBean
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.io.Serializable
import kotlin.random.Random

/**
 * The secret vault's files: kept under [ThumbnailRepository.getVaultDir] with three hidden bytes
 * (the first, the one at 1 + length / 2 and the last) that [SegmentedFileInputStream] reads past,
 * and recorded under their file name in [ConfigPrefs].
 */
object VaultHelper {
    @JvmStatic
    fun addToVault(context: Context, filename: String, record: Serializable): Boolean =
        ConfigPrefs.putObject(context, filename, record)

    /**
     * Moves a photo or video into the vault album named like its folder, recorded with the path it
     * had; its file and media store entry go. False when it could not be recorded.
     */
    @JvmStatic
    fun hide(context: Context, bean: ThumbnailBean): Boolean {
        val source = File(bean.path)
        // An item with no bucket goes to the album named vault.
        val target = File(File(ThumbnailRepository.getVaultDir(), bean.bucket ?: "vault"), source.name)
        writeHidden(source, target)
        // Recorded only after the copy is written; if recording fails, the copy is removed and the
        // original and its media store entry are left alone.
        if (!addToVault(context, target.name, source.path)) {
            target.delete()
            return false
        }
        context.contentResolver.delete(bean.uri, null, null)
        return true
    }

    /** Writes [source]'s bytes to [target] with the three hidden bytes. */
    @JvmStatic
    fun writeHidden(source: File, target: File) {
        // The whole source is held in memory at once, so a large video needs that much memory.
        val data = source.readBytes()
        target.parentFile!!.mkdirs()
        // For a 5-byte source abcde, half is 2 and the file becomes r a b r c d e r: 8 bytes, with
        // the random ones at 0, 3 and 7. An empty source gives just three random bytes.
        val half = data.size / 2
        target.outputStream().use {
            it.write(Random.nextInt(256))
            it.write(data, 0, half)
            it.write(Random.nextInt(256))
            it.write(data, half, data.size - half)
            it.write(Random.nextInt(256))
        }
    }

    @JvmStatic
    fun open(file: File): InputStream = StreamFactory.createStream(FileInputStream(file).fd)

    /** What an image loader loads for a url or path: a vault file's own bytes, else the url. */
    @JvmStatic
    fun model(url: String?): Any? {
        // A null url returns null; a content or other non-file url is taken as a path, fails the
        // vault check and comes back unchanged.
        val path = (if (url?.startsWith("file:") == true) Uri.parse(url).path else url) ?: return url
        return if (inVault(path)) readBytes(path) else url
    }

    /** A file's bytes: a vault file's own, without the hidden ones. */
    @JvmStatic
    fun readBytes(path: String): ByteArray = if (inVault(path)) open(File(path)).use { it.readBytes() } else File(path).readBytes()

    /**
     * A path that a media player or retriever can read: a vault file's own bytes, copied into the
     * app's cache under the same album and name when the copy is older, else [path].
     */
    @JvmStatic
    fun playablePath(path: String): String {
        if (!inVault(path)) return path
        // Mirrors the path below the files folder, so files/vault/Camera/a.mp4 becomes
        // cache/vault/Camera/a.mp4.
        val copy = File(App.context.cacheDir, File(path).relativeTo(ThumbnailRepository.getVaultDir().parentFile!!).path)
        // A missing copy reads as time 0, so the first call always makes it; the copy's own newer
        // time then lets later calls reuse it.
        if (copy.lastModified() < File(path).lastModified()) {
            copy.parentFile!!.mkdirs()
            open(File(path)).use { input -> copy.outputStream().use { input.copyTo(it) } }
        }
        return copy.path
    }

    /** An editor's picture stream: a vault file's own bytes, else what the content resolver opens. */
    @JvmStatic
    fun openImage(context: Context, uri: Uri): InputStream? =
        if (uri.scheme == "file" && inVault(uri.path!!)) open(File(uri.path!!)) else context.contentResolver.openInputStream(uri)

    /** BitmapFactory.decodeFile for an editor: a vault file is decoded from its own bytes. */
    @JvmStatic
    @JvmOverloads
    fun decodeFile(path: String?, options: BitmapFactory.Options? = null): Bitmap? =
        if (path != null && inVault(path)) open(File(path)).use { BitmapFactory.decodeStream(it, null, options) }
        else BitmapFactory.decodeFile(path, options)

    /**
     * The trailing slash keeps the vault folder itself, and siblings whose names only begin with
     * vault, from matching.
     */
    private fun inVault(path: String) = path.startsWith(ThumbnailRepository.getVaultDir().path + "/")
}
