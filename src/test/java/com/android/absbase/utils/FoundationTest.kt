/*
 * Checks the base layer under Robolectric: the manifest's application becomes App.context,
 * PrefHelper writes land in the expected preference files, resource lookups with a bad id return
 * fallbacks, and TextBuffer keeps every append made from several threads.
 */
package com.android.absbase.utils

import android.content.Context
import com.android.absbase.App
import com.syneno.PrefCache
import com.syneno.R
import com.syneno.app.AppApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.StringWriter
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class FoundationTest {
    @Test
    fun processStartsWithTheManifestApplication() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is AppApplication)
        assertSame(app, AppApplication.getInstance())
        assertSame(app, App.context)
    }

    @Test
    fun prefHelperWritesLandInTheNamedFiles() {
        // The cache is dropped so PrefHelper opens the files of this test's application.
        PrefCache.clear()
        val prefs = PrefHelper.default
        prefs.putBooleanAsync("b", true)
        prefs.putIntSync("i", 7)
        prefs.putLongAsync("l", 8L)
        prefs.putStringAsync("s", "text")
        PrefHelper.PrefEditor.create(PrefHelper.get()).putInt("batch", 3).putString("name", "x").apply()
        // The default helper writes to the package's standard preference file, read here directly,
        // and the async writes are already visible.
        val file = App.context.getSharedPreferences("com.syneno_preferences", Context.MODE_PRIVATE)
        assertTrue(file.getBoolean("b", false))
        assertEquals(7, file.getInt("i", 0))
        assertEquals(8L, file.getLong("l", 0))
        assertEquals("text", file.getString("s", null))
        // The batch editor on PrefHelper.get() writes to the PrefCommon file, which can be reached
        // both as prefCommon and by name.
        assertEquals(3, PrefHelper.prefCommon.readInt("batch", 0))
        assertEquals("x", PrefHelper["PrefCommon"].readString("name", ""))
        // defaults when a key is missing, and the files stay apart
        assertEquals(-1, prefs.getInt("missing"))
        assertEquals(-1L, prefs.getLong("missing"))
        assertFalse(PrefHelper.prefCommon.getBoolean("b", false))
    }

    @Test
    fun resourceLookupsFallBackWhenAnIdIsMissing() {
        assertEquals("Syneno", ResourceUtils.getString(R.string.app_name))
        // Id 0 matches no resource: strings fall back to empty, colours to the given default,
        // drawables to null and arrays to empty.
        assertEquals("", ResourceUtils.getString(0))
        assertEquals(5, ResourceUtils.getColor(0, 5))
        assertNull(ResourceUtils.getDrawable(0))
        assertEquals(0, ResourceUtils.getTextArray(0).size)
        val resources = ResourceUtils.resources
        // runCode returns the block's value, or the fallback when the block fails, as it does for
        // an unknown name or id.
        assertEquals("Syneno", RunUtils.runCode(GetStringByName(resources, "app_name", "com.syneno"), "none"))
        assertEquals("none", RunUtils.runCode(GetStringByName(resources, "no_such_name", "com.syneno"), "none"))
        assertEquals(-1, RunUtils.runCode(GetIntegerResource(0), -1))
    }

    @Test
    fun textBufferTakesAppendsFromThreadsAndWritesThemInOrder() {
        val buffer = TextBuffer()
        val start = CountDownLatch(1)
        // Four threads wait on the latch, then each appends its digit 50 times, 200 appends in
        // all.
        val threads = (0 until 4).map { t ->
            Thread { start.await(); repeat(50) { buffer.append("$t") } }.apply { start() }
        }
        start.countDown()
        threads.forEach { it.join() }
        assertEquals(200, buffer.length())
        val out = StringWriter()
        // A 7-char buffer forces several chunks for 200 chars, and the output must equal the
        // buffer's own join, in order.
        buffer.writeTo(out, CharArray(7))
        assertEquals(buffer.joinToString(""), out.toString())
        (0 until 4).forEach { t -> assertEquals(50, out.toString().count { it == '0' + t }) }

        buffer.clear()
        buffer.append("abc")
        // append returns the new length: 3 + 3 = 6.
        assertEquals(6, buffer.append("def"))
        val small = StringWriter()
        buffer.writeTo(small, CharArray(4))
        assertEquals("abcdef", small.toString())
        assertFalse(DebugFlags.DEBUG)
    }
}
