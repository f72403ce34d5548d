/*
 * Two Robolectric checks run here. The first binds tutorial "209" to a GuideVideoDialog and reads
 * its title and description. The second has DownloadManager fetch a relative path against a base
 * URL kept in preferences, served by a local HttpServer. Recorder turns each callback into a
 * string, and awaitFinish polls while running the main looper, so callbacks posted there arrive
 * before the event list is compared.
 */
package com.syneno.ui

import android.app.Activity
import android.os.Looper
import android.widget.TextView
import com.android.absbase.utils.PrefHelper
import com.sun.net.httpserver.HttpServer
import com.syneno.PrefCache
import com.syneno.R
import com.syneno.function.download.DownloadCallback
import com.syneno.function.download.DownloadManager
import com.syneno.function.download.DownloadTaskInfo
import com.syneno.function.tutorial.TutorialManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class GuideVideoDialogTest {
    /** PrefHelper keeps SharedPreferences of this test's application; the next test has another. */
    @Before
    fun freshPrefs() = PrefCache.clear()

    @Test
    fun dialogShowsTheTutorialFromTheManager() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val dialog = GuideVideoDialog(activity)
        dialog.bindData(TutorialManager.getTutorial("209")!!)
        assertEquals("Cut out", dialog.findViewById<TextView>(R.id.title_type).text.toString())
        assertEquals("Pick a photo and trace what to cut out", dialog.findViewById<TextView>(R.id.guide_description).text.toString())
        // An id with no tutorial gives null rather than throwing.
        assertNull(TutorialManager.getTutorial("1"))
    }

    /**
     * Keeps callback names in arrival order. Progress is not recorded, so the expected list does
     * not depend on how many chunks the transfer took. onComplete keeps the full URL, so the test
     * can check how base and path were joined.
     */
    private class Recorder : DownloadCallback {
        val events = ArrayList<String>()
        override fun onWaiting(position: Long) { events.add("waiting") }
        override fun onStart(taskInfo: DownloadTaskInfo) { events.add("start") }
        override fun onProgress(downloaded: Long, total: Long) {}
        override fun onComplete(taskInfo: DownloadTaskInfo) { events.add("complete " + taskInfo.url) }
        override fun onFailure(e: Exception) { events.add("failure") }
        override fun onFinish() { events.add("finish") }
    }

    /**
     * Polls for at most 10 s, idling the main looper each round so callbacks posted to it run. On
     * timeout it returns quietly and the assertEquals that follows reports what was missing.
     */
    private fun awaitFinish(recorder: Recorder) {
        val end = System.currentTimeMillis() + 10_000
        while (!recorder.events.contains("finish") && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test
    fun downloadManagerWritesTheFileFromTheServerAndCallsBack() {
        // Values cycle through 0..250, so a dropped or reordered chunk changes the content and
        // fails contentEquals.
        val body = ByteArray(20000) { (it % 251).toByte() }
        // Port 0 lets the system pick a free port, which is read back through server.address.port.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/tutorial/cutout.mp4") { exchange ->
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            val base = "http://127.0.0.1:${server.address.port}/"
            // DownloadManager gets only the relative path; the base, with its trailing slash,
            // comes from this preference, so the completed URL is base plus path.
            PrefHelper.default.putStringAsync("download_base_url", base)
            val dir = Files.createTempDirectory("dl").toFile()

            val ok = Recorder()
            DownloadManager.download("tutorial/cutout.mp4", "a.mp4", dir.path, ok)
            awaitFinish(ok)
            assertEquals(listOf("waiting", "start", "complete ${base}tutorial/cutout.mp4", "finish"), ok.events)
            assertTrue(File(dir, "a.mp4").readBytes().contentEquals(body))

            // a missing file fails and leaves nothing under the name
            val missing = Recorder()
            // No context covers this path, so the JDK server answers 404; the download must end in
            // failure with no b.mp4 left behind.
            DownloadManager.download("tutorial/none.mp4", "b.mp4", dir.path, missing)
            awaitFinish(missing)
            assertEquals(listOf("waiting", "start", "failure", "finish"), missing.events)
            assertFalse(File(dir, "b.mp4").exists())
        } finally {
            server.stop(0)
        }
    }
}
