/*
 * Acts as a test's user under Robolectric. Construction clears the preference cache, registers the
 * media store stub and grants permissions. photo and gif put files into the store, while home,
 * open and next start screens and keep each controller in screens. Touches are built in window
 * coordinates, stamped with one shared down time and sent to the window that owns the view, and
 * the main looper runs after each one. close must be called at the end to tear the screens down,
 * newest first.
 */
package com.syneno

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.Bitmap
import android.os.SystemClock
import android.provider.MediaStore
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.android.absbase.utils.PrefHelper
import com.syneno.R
import com.syneno.function.gallery.common.GalleryRowItem
import com.syneno.function.gallery.utils.ThumbnailRepository
import com.syneno.stub.media.MediaStoreProvider
import org.junit.Assert.assertNotNull
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Drives the app as a user does: it starts from the launcher's intent, each screen opens from the
 * intent that the last one started, and taps and drags go through the screen's window.
 */
class User {
    val app = RuntimeEnvironment.getApplication()!!
    /** The phone's media store, as the start registers it. */
    val media = Robolectric.setupContentProvider(MediaStoreProvider::class.java, MediaStore.AUTHORITY)!!
    /**
     * Every opened controller, oldest first; windowOwner searches it and close tears it down.
     */
    private val screens = ArrayList<ActivityController<out Activity>>()

    init {
        // PrefHelper's cache would otherwise still hold the last test's preference files.
        PrefCache.clear()
        ThumbnailRepository.release()
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        // the phone's folder of native libraries, which Fresco's loader lists
        app.applicationInfo.nativeLibraryDir = app.cacheDir.path
        // the user has seen the first run's tutorial before
        PrefHelper.default.putBooleanSync("guide_cutout", false)
    }

    /** A photo in the media store's camera folder, [paint] giving each pixel's colour. */
    fun photo(name: String, width: Int, height: Int, paint: (Int, Int) -> Int): File {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        // paint is asked for every pixel, column by column: paint = { x, _ -> if (x < 2) Color.RED
        // else Color.BLUE } gives two red columns.
        for (x in 0 until width) for (y in 0 until height) bitmap.setPixel(x, y, paint(x, y))
        // The camera folder may not exist yet in a fresh store.
        val file = File(media.root(), "Camera/$name.png").apply { parentFile!!.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }

    /** Writes a 1x1 GIF of two frames, red then green, 100 ms each, to [file]. */
    fun gif(file: File): File {
        val frame = { index: Int -> byteArrayOf(0x21, 0xF9.toByte(), 4, 0, 10, 0, 0, 0, 0x2C, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, (0x44 or (index shl 3)).toByte(), 1, 0) }
        val header = "GIF89a".toByteArray() + byteArrayOf(1, 0, 1, 0, 0x80.toByte(), 0, 0, -1, 0, 0, 0, -1, 0)
        return file.apply { writeBytes(header + frame(0) + frame(1) + byteArrayOf(0x3B)) }
    }

    /** The home screen, opened as the launcher opens it. */
    fun home(): Activity = open(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)

    @Suppress("UNCHECKED_CAST")
    fun open(intent: Intent): Activity {
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        // setup runs the activity through create, start, resume and visible before the looper is
        // idled.
        val controller = Robolectric.buildActivity(type, intent).setup()
        screens.add(controller)
        idle()
        return controller.get()
    }

    /** The screen that [from] started last. */
    fun next(from: Activity): Activity {
        // Robolectric's list of started intents gives up this one, so a second call finds the
        // intent started before it, or fails.
        val intent = shadowOf(from).nextStartedActivity
        assertNotNull("no screen started from ${from.javaClass.simpleName}", intent)
        return open(intent)
    }

    /** Hands the result that [picker] set itself back to the screen that started it. */
    fun returnResult(caller: Activity, picker: Activity) {
        // The picker's own intent is the one the caller started, which lets Robolectric match it
        // to its request code.
        shadowOf(caller).receiveResult(picker.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        idle()
    }

    fun idle() = ShadowLooper.idleMainLooper()

    fun until(check: () -> Boolean) {
        // Up to 500 rounds of idle, check and a 10 ms sleep, about five seconds, for work done off
        // the main thread.
        repeat(500) {
            idle()
            if (check()) return
            Thread.sleep(10)
        }
        fail("timed out")
    }

    /** A tap on [view] (at its middle unless told), through its activity's or dialog's window. */
    fun tap(view: View, atX: Float = view.width / 2f, atY: Float = view.height / 2f) {
        // Coordinates are moved into window space, since the event enters at the window's root.
        val (x, y) = inWindow(view, atX, atY)
        touch(view, MotionEvent.ACTION_DOWN, x, y)
        touch(view, MotionEvent.ACTION_UP, x, y)
        // a list performs its click once the pressed state has shown, after the next frames
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS)
    }

    /** A finger held on [view] until it counts as a long press. */
    fun longPress(view: View) {
        val (x, y) = inWindow(view, view.width / 2f, view.height / 2f)
        touch(view, MotionEvent.ACTION_DOWN, x, y)
        // The clock moves 100 ms past the long-press timeout with the finger down, so the press
        // fires before the lift.
        ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 100L, TimeUnit.MILLISECONDS)
        touch(view, MotionEvent.ACTION_UP, x, y)
    }

    /** A finger drawn through [points] of [view]'s own coordinates. */
    fun drag(view: View, vararg points: Pair<Float, Float>) {
        val path = points.map { inWindow(view, it.first, it.second) }
        touch(view, MotionEvent.ACTION_DOWN, path[0].first, path[0].second)
        path.drop(1).forEach {
            // 16 ms between moves, about one frame; two points give a down, one move, then an up.
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
            touch(view, MotionEvent.ACTION_MOVE, it.first, it.second)
        }
        // the finger rests before it lifts, so nothing flings on
        ShadowLooper.idleMainLooper(150, TimeUnit.MILLISECONDS)
        touch(view, MotionEvent.ACTION_UP, path.last().first, path.last().second)
    }

    /** The back key, pressed while [dialog] shows. */
    fun back(dialog: Dialog) {
        dialog.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        dialog.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        idle()
    }

    /**
     * Set on each ACTION_DOWN and reused for the moves and the lift, so all events of a gesture
     * share one start time.
     */
    private var downTime = 0L

    private fun touch(view: View, action: Int, x: Float, y: Float) {
        val now = SystemClock.uptimeMillis()
        if (action == MotionEvent.ACTION_DOWN) downTime = now
        val event = MotionEvent.obtain(downTime, now, action, x, y, 0)
        // The window is found from the view's root, screens first and then dialogs; any other
        // window gets the event at the root view itself.
        when (val owner = windowOwner(view)) {
            is Activity -> {
                // On a phone a shown dialog of the same activity would take the touch, so the test
                // fails here instead of reaching beneath it.
                val cover = shownDialogs().firstOrNull { activityOf(it.context) === owner }
                if (cover != null) fail("a dialog covers ${owner.javaClass.simpleName}: ${cover.javaClass.simpleName}")
                owner.dispatchTouchEvent(event)
            }
            is Dialog -> owner.dispatchTouchEvent(event)
            else -> view.rootView.dispatchTouchEvent(event)
        }
        idle()
    }

    private fun inWindow(view: View, x: Float, y: Float): Pair<Float, Float> {
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        // For a 100x40 view at (0, 200) in its window, a tap at its middle gives (50, 220).
        return at[0] + x to at[1] + y
    }

    /** The activity or dialog whose window holds [view]. */
    private fun windowOwner(view: View): Any? {
        val root = view.rootView
        screens.map { it.get() }.firstOrNull { it.window.decorView === root }?.let { return it }
        return shownDialogs().firstOrNull { it.window?.decorView === root }
    }

    /**
     * Robolectric keeps every dialog ever shown, so the ones closed since are filtered out.
     */
    fun shownDialogs(): List<Dialog> = ShadowDialog.getShownDialogs().filter { it.isShowing }

    /**
     * Dialogs often hold a wrapped context, so wrappers are unwrapped until an activity is found,
     * or none.
     */
    private fun activityOf(context: Context): Activity? =
        context as? Activity ?: (context as? ContextWrapper)?.baseContext?.let { activityOf(it) }

    /** The list of the gallery's page that is on the screen. */
    fun shownList(gallery: Activity): RecyclerView = gallery.window.decorView.findAll<RecyclerView>().first {
        val at = IntArray(2).also { p -> it.getLocationInWindow(p) }
        // Gallery pages sit side by side, so only the list whose left edge lies within the
        // window's width is on screen; if none matches, first throws.
        it.id == R.id.gallery_list && it.isShown && at[0] >= 0 && at[0] < gallery.window.decorView.width
    }

    /** The gallery's thumbnail cells on its open page, in the order shown. */
    fun thumbnails(gallery: Activity): List<ImageView> =
        shownList(gallery).findAll<GalleryRowItem>().flatMap { row -> (0 until row.childCount).map { row.getChildAt(it) as ImageView } }
            .filter { it.visibility == View.VISIBLE }

    /** What the screen shows, drawn as the phone draws it. */
    fun screen(activity: Activity): Bitmap {
        val root = activity.window.decorView
        return Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888).also { root.draw(android.graphics.Canvas(it)) }
    }

    /** Closes the screens this user opened, so none keeps listening after the test. */
    fun close() = screens.reversed().forEach { if (!it.get().isDestroyed) it.pause().stop().destroy() }
}

/**
 * The view itself comes first, then each child's subtree in order.
 */
fun View.descendants(): List<View> =
    listOf(this) + if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).descendants() } else emptyList()

/**
 * Includes the view itself when it is a T.
 */
inline fun <reified T : View> View.findAll(): List<T> = descendants().filterIsInstance<T>()
