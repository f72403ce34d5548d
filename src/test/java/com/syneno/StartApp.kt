/*
 * Runs one app start under Robolectric with native graphics and reports what the first screen
 * shows. It grants the prompts' permissions, registers the MediaStoreProvider stub as the media
 * store and writes two solid photos into its camera folder. It then builds the launcher's activity
 * through setup and visible. The decor view is drawn into a bitmap saved as a PNG, and the visible
 * non-blank texts are printed in tree order.
 */
package com.syneno

import android.Manifest
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.syneno.stub.media.MediaStoreProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileOutputStream

/**
 * The phone's part of a start: opens the app the way the launcher does, grants what a user grants
 * at the prompts, gives the phone's media store two photos, saves the screen to target/screens/home.png and prints the texts it shows.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        // the phone's media store, holding two photos made here
        val media = Robolectric.setupContentProvider(MediaStoreProvider::class.java, MediaStore.AUTHORITY)
        // Each photo is a 64x64 PNG of one colour, named by its index: photo0.png and photo1.png.
        listOf(Color.rgb(30, 136, 229), Color.rgb(251, 140, 0)).forEachIndexed { i, color ->
            val photo = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
            File(media.root(), "Camera").mkdirs()
            FileOutputStream(File(media.root(), "Camera/photo$i.png")).use { photo.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        // The activity class comes from the launch intent, so the test follows whatever the
        // manifest names.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(type, launch).setup().visible().get()
        val root = activity.window.decorView
        // Bitmap.createBitmap rejects a zero size, so an unmeasured window still yields a 1x1
        // image.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/screens").mkdirs()
        FileOutputStream("target/screens/home.png").use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen ${root.width}x${root.height} saved to target/screens/home.png; it shows:")
        texts(root).forEach { println("  $it") }
    }

    private fun texts(view: View): List<String> = when {
        // A hidden view hides its whole subtree, so nothing under it is listed.
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
