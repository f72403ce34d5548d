/*
 * Drives TestActivity under Robolectric: its GPUImageView opens a list of filter names on tap, and
 * its SeekBar adjusts the chosen filter. The @Before hook makes the shadow ActivityManager report
 * a GL ES version so the view can be built. pick taps the view, chooses a name in the latest
 * AlertDialog and idles the main looper. One test grants storage and walks through filters, the
 * slider and a capture tap that must block; the other leaves storage ungranted and expects a
 * permission request with no picker bound.
 */
package com.syneno.ui

import android.Manifest
import android.app.ActivityManager
import android.content.Context
import android.content.pm.ConfigurationInfo
import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import androidx.appcompat.app.AlertDialog
import com.syneno.R
import com.syneno.privateField
import jp.co.cyberagent.android.gpuimage.GPUImageView
import jp.co.cyberagent.android.gpuimage.filter.GPUImageBrightnessFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageGrayscaleFilter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.Queue

@RunWith(RobolectricTestRunner::class)
class TestActivityTest {
    /**
     * A getter, so each use asks RuntimeEnvironment again instead of holding the application from
     * construction.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /** GPUImage builds its view only on a device that reports OpenGL ES 2. */
    @Before
    fun glDevice() {
        val am = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        shadowOf(am).setDeviceConfigurationInfo(ConfigurationInfo().apply { reqGlEsVersion = 0x20000 })
    }

    private fun pick(view: GPUImageView, name: String) {
        view.performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val list = dialog.listView
        // Finds the row whose adapter item equals the name; first throws NoSuchElementException
        // when no row matches, which fails the test.
        shadowOf(list).performItemClick((0 until list.adapter.count).first { list.adapter.getItem(it) == name })
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun picksFiltersMovesTheSliderAndCaptures() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val activity = Robolectric.buildActivity(TestActivity::class.java).setup().get()
        val view = activity.findViewById<GPUImageView>(R.id.gpu_image_view)
        val seekBar = activity.findViewById<SeekBar>(R.id.seek_bar)
        val renderer = view.gpuImage.privateField("renderer")!!
        // A bitmap is already loaded before any filter is picked, and its width is fixed here at
        // 64.
        assertEquals(64, (view.gpuImage.privateField("currentBitmap") as Bitmap).width)

        pick(view, "BRIGHTNESS")
        val brightness = view.filter as GPUImageBrightnessFilter
        assertEquals(View.VISIBLE, seekBar.visibility)
        // Setting progress fires the bar's change listener synchronously, so the filter value can
        // be read right after. The two ends of the bar map to brightness 1 and -1.
        seekBar.progress = 100
        assertEquals(1f, brightness.privateField("brightness") as Float, 0.001f)
        // Picking the filter already in use keeps the same instance, so the slider still drives
        // it.
        pick(view, "BRIGHTNESS")
        assertSame(brightness, view.filter)
        seekBar.progress = 0
        assertEquals(-1f, brightness.privateField("brightness") as Float, 0.001f)
        pick(view, "GRAYSCALE")
        assertTrue(view.filter is GPUImageGrayscaleFilter)
        // A filter with no adjustable value hides the bar.
        assertEquals(View.GONE, seekBar.visibility)

        // The tap waits on the GL thread for the pixels; here no GPU ever answers.
        @Suppress("UNCHECKED_CAST") val glQueue = renderer.privateField("runOnDrawEnd") as Queue<Runnable>
        val before = glQueue.size
        // The tap runs off the main thread because it blocks. The daemon flag keeps the stuck
        // thread from holding the JVM open, and join waits at most 2 s.
        val tap = Thread { activity.findViewById<ImageView>(R.id.iv_test).performClick() }.apply { isDaemon = true; start(); join(2000) }
        assertTrue(tap.isAlive)
        // The tap queued exactly one runnable for the GL thread.
        assertEquals(before + 1, glQueue.size)
    }

    @Test
    fun withoutStorageItAsksAndBindsNothing() {
        // No permission is granted first, so setup makes the activity ask.
        val activity = Robolectric.buildActivity(TestActivity::class.java).setup().get()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(0x65, request.requestCode)
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions.single())
        assertFalse(activity.findViewById<GPUImageView>(R.id.gpu_image_view).hasOnClickListeners())
    }
}
