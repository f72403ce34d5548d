// Stand-in for the Giphy core SDK's API client (com.giphy.sdk:core, not served; its server cannot
// be reached). Answers from a local catalogue of GIF files: the folder named by the system property
// "syneno.gif.dir", by default "gifs" under the app's external files dir. A file's name carries its
// tags, split at "_", "-" and spaces ("cat_dance.gif": cat, dance); a tag "sticker", "text" or
// "emoji" makes it that media type, otherwise it is a GIF. Its id is the name without ".gif".
// Trending lists a type by name, search keeps the files with every query word among their tags,
// and both page by offset and limit. Answers come on the main thread. The media's urls point at
// MediaServer, Giphy's media server stand-in, which serves the catalogue's files over loopback.
package com.giphy.sdk.core.network.api

import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.android.absbase.App
import com.giphy.sdk.core.models.Image
import com.giphy.sdk.core.models.Images
import com.giphy.sdk.core.models.Media
import com.giphy.sdk.core.models.enums.LangType
import com.giphy.sdk.core.models.enums.MediaType
import com.giphy.sdk.core.models.enums.RatingType
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread

fun interface CompletionHandler<T> {
    fun onComplete(result: T?, e: Throwable?)
}

class ListMediaResponse(val data: List<Media>)

/**
 * apiKey is stored but never used here, while Giphy's client sends it with every request.
 */
class GPHApiClient(private val apiKey: String) {

    /**
     * rating is ignored here, while Giphy's API filters the results by it.
     */
    fun trending(type: MediaType, limit: Int?, offset: Int?, rating: RatingType?, handler: CompletionHandler<ListMediaResponse>) =
        answer(catalogue().filter { it.type == type }, limit, offset, handler)

    /**
     * rating, lang and randomId are ignored here, while Giphy's client sends them with the search
     * request.
     */
    fun search(query: String, type: MediaType, limit: Int?, offset: Int?, rating: RatingType?, lang: LangType?,
               randomId: String?, handler: CompletionHandler<ListMediaResponse>) {
        val words = tagsOf(query)
        answer(catalogue().filter { it.type == type && it.tags!!.containsAll(words) }, limit, offset, handler)
    }

    fun gifsByIds(ids: List<String>, handler: CompletionHandler<ListMediaResponse>) {
        val byId = catalogue().associateBy { it.id }
        answer(ids.mapNotNull { byId[it] }, null, null, handler)
    }

    private fun answer(found: List<Media>, limit: Int?, offset: Int?, handler: CompletionHandler<ListMediaResponse>) {
        val page = found.drop(offset ?: 0).take(limit ?: found.size).toMutableList()
        Handler(Looper.getMainLooper()).post { handler.onComplete(ListMediaResponse(page), null) }
    }

    private fun catalogue(): List<Media> {
        return (catalogueDir().listFiles() ?: emptyArray()).filter { it.isFile && it.extension.equals("gif", true) }
            .sortedBy { it.name }.map { file ->
                val tags = tagsOf(file.nameWithoutExtension)
                val type = MediaType.values().firstOrNull { it != MediaType.gif && it.name in tags } ?: MediaType.gif
                val image = sizeOf(file).let { (w, h) -> Image(MediaServer.urlOf(file), null, w, h) }
                Media(file.nameWithoutExtension, type, null, null, null, null, null, null, file.nameWithoutExtension,
                    RatingType.g, null, tags, null, null, Images(image, image), null)
            }
    }

    private fun tagsOf(text: String): List<String> =
        text.lowercase().split('_', '-', ' ').filter { it.isNotEmpty() }

    /** The logical screen size from the GIF header (bytes 6..9, little-endian). */
    private fun sizeOf(file: File): Pair<Int, Int> {
        val header = file.inputStream().use { it.readNBytes(10) }
        if (header.size < 10) return 0 to 0
        fun u16(i: Int) = (header[i].toInt() and 0xFF) or ((header[i + 1].toInt() and 0xFF) shl 8)
        return u16(6) to u16(8)
    }
}

private fun catalogueDir() = File(System.getProperty("syneno.gif.dir") ?: File(App.context.getExternalFilesDir(null), "gifs").path)

/** Serves each catalogue file by name over loopback, as Giphy's media server serves its GIFs. */
private object MediaServer {
    private val socket = ServerSocket(0, 16, InetAddress.getLoopbackAddress())

    init {
        thread(isDaemon = true) {
            while (true) socket.accept().let { client -> thread(isDaemon = true) { serve(client) } }
        }
    }

    fun urlOf(file: File) = "http://${socket.inetAddress.hostAddress}:${socket.localPort}/${Uri.encode(file.name)}"

    private fun serve(client: Socket) = client.use {
        val path = it.getInputStream().bufferedReader().readLine()?.split(' ')?.getOrNull(1) ?: return
        val file = File(catalogueDir(), File(Uri.decode(path)).name)
        val out = it.getOutputStream()
        if (file.isFile) {
            out.write("HTTP/1.1 200 OK\r\nContent-Type: image/gif\r\nContent-Length: ${file.length()}\r\nConnection: close\r\n\r\n".toByteArray())
            file.inputStream().use { input -> input.copyTo(out) }
        } else {
            out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".toByteArray())
        }
        out.flush()
    }
}
