/*
 * Runs the camera flows end to end from the home screen. A home entrance starts CameraActivity for
 * a result, the bitmap set on PhoneCamera.scene is what the camera shoots, and home then receives
 * the result and opens the next screen. Each test starts from cleared preferences with storage,
 * camera and audio granted. It also has a media store provider whose files sit under the folder
 * named by the syneno.media.dir property. Saving, face search and ageing run in the background, so
 * waitFor polls while draining the main looper.
 */
package com.syneno.function.camera

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.view.KeyEvent
import android.view.View
import com.android.absbase.utils.PrefHelper
import com.syneno.PrefCache
import com.syneno.R
import com.syneno.function.collage.ui.CollageActivity
import com.syneno.function.edit.ui.PlaceSignsActivity
import com.syneno.stub.camera.PhoneCamera
import com.syneno.stub.media.MediaStoreProvider
import com.syneno.ui.activity.CameraActivity
import com.syneno.ui.activity.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.opencv.android.OpenCVLoader
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaScannerConnection
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/** A face drawn for the run: the cascade detector finds it with its eyes near y 128 and the mouth near y 200. */
fun drawnFace(): Bitmap = Bitmap.createBitmap(240, 300, Bitmap.Config.ARGB_8888).apply {
    // A brown background with a skin-coloured face oval, two brows, two eyes, a nose and a mouth.
    // The eyes are centred at (92, 128) and (148, 128), 56 px apart, and the mouth at (120, 200),
    // the points the face tests check against.
    eraseColor(Color.rgb(120, 110, 90))
    val canvas = Canvas(this)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    fun oval(color: Int, cx: Float, cy: Float, rx: Float, ry: Float) {
        paint.color = color
        canvas.drawOval(RectF(cx - rx, cy - ry, cx + rx, cy + ry), paint)
    }
    // The face oval spans x 50 to 190 and y 55 to 245 inside the 240 by 300 bitmap.
    oval(Color.rgb(220, 180, 150), 120f, 150f, 70f, 95f)
    paint.color = Color.rgb(50, 40, 40)
    // The dark bars are the brows, 15 to 23 px above the eye centres.
    canvas.drawRect(75f, 105f, 108f, 113f, paint)
    canvas.drawRect(132f, 105f, 165f, 113f, paint)
    oval(Color.rgb(50, 40, 40), 92f, 128f, 14f, 7f)
    oval(Color.rgb(50, 40, 40), 148f, 128f, 14f, 7f)
    oval(Color.rgb(170, 130, 110), 120f, 170f, 10f, 6f)
    oval(Color.rgb(140, 60, 60), 120f, 200f, 24f, 7f)
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CameraTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The three permissions the camera screen asks for, in the order it asks for them.
     */
    private val all = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
    private val screens = ArrayList<ActivityController<*>>()

    @Before
    fun setUp() {
        // Preferences start empty, and guide_cutout is then written as false, so every test starts
        // from the same stored values.
        PrefCache.clear()
        PrefHelper.default.putBooleanSync("guide_cutout", false)
        OpenCVLoader.initDebug()
        // the phone's media store holds what is on its storage, the camera folder too
        System.setProperty("syneno.media.dir", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).parent!!)
        // The provider is registered under the media store authority, so queries on MediaStore
        // URIs reach MediaStoreProvider.
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, MediaStore.AUTHORITY)
    }

    @After
    fun tearDown() {
        // Screens that are already destroyed are skipped. The rest go through pause, stop and
        // destroy.
        screens.forEach { if (!it.get().isDestroyed) it.pause().stop().destroy() }
        // Clearing the scene and the property undoes the static state set by shoot and setUp.
        PhoneCamera.scene = null
        System.clearProperty("syneno.media.dir")
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun <T : Activity> open(type: Class<T>, intent: Intent?): T =
        Robolectric.buildActivity(type, intent).setup().also { screens.add(it) }.get()

    /** Waits for the camera's background work (saving, face search, ageing) to end in [done]. */
    private fun waitFor(done: () -> Boolean) {
        // After 60 seconds it returns without failing, and the test's own assertions then report
        // the state it stopped in.
        val end = System.currentTimeMillis() + 60_000
        while (!done() && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            // Draining the main looper on each pass lets results posted by the background work
            // run.
            idle()
        }
    }

    /** Home's entrance opens the camera screen, the scene is shot, and home gets the result. */
    private fun shoot(entrance: Int, scene: Bitmap, press: (Activity) -> Unit = { it.findViewById<View>(R.id.btn_take_photo).performClick() }): Pair<MainActivity, CameraActivity> {
        shadowOf(app).grantPermissions(*all)
        PhoneCamera.scene = scene
        val home = open(MainActivity::class.java, null)
        home.findViewById<View>(entrance).performClick()
        // The intent that home started for a result is used to build the camera screen, so the
        // camera opens with home's extras.
        val started = shadowOf(home).nextStartedActivityForResult
        val camera = open(CameraActivity::class.java, started.intent)
        press(camera)
        // Stops at the first of two outcomes: the screen finishing after a saved shot, or a toast
        // such as the no-face message.
        waitFor { camera.isFinishing || ShadowToast.getLatestToast() != null }
        // Only a finished camera hands RESULT_OK back to home. A toast outcome leaves home without
        // a result.
        if (camera.isFinishing) shadowOf(home).receiveResult(started.intent, Activity.RESULT_OK, null)
        return home to camera
    }

    @Test
    fun cameraEntrancePhotoIsScannedAndOpensInTheCollage() {
        val (home, _) = shoot(R.id.btn_fun_camera, drawnFace())
        // getPhotoPath gives the last shot's file. Its width of 240 matches the drawn scene.
        val path = CameraHelper.getPhotoPath()!!
        assertEquals(240, BitmapFactory.decodeFile(path).width)
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(path))
        // One media store row whose DATA column equals the path shows the photo was added to the
        // gallery.
        app.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, MediaStore.MediaColumns.DATA + " = ?", arrayOf(path), null)!!
            .use { assertEquals(1, it.count) }
        val collage = shadowOf(home).nextStartedActivityForResult
        assertEquals(CollageActivity::class.java.name, collage.intent.component!!.className)
    }

    @Test
    fun theRateRequestIsDueAfterTheSecondPhotoTaken() {
        val (home, _) = shoot(R.id.btn_fun_camera, drawnFace())
        // No rate request shows after one photo, but one does after the second, so the count of
        // shots carries over between camera screens.
        assertFalse(com.syneno.ui.RateHelper.RateRequest().show(home))
        shoot(R.id.btn_fun_camera, drawnFace())
        assertTrue(com.syneno.ui.RateHelper.RateRequest().show(home))
    }

    @Test
    fun ageCameraAgesTheFaceAndOpensThePhotoEditor() {
        val scene = drawnFace()
        val (home, _) = shoot(R.id.tv_age_camera, scene)
        val path = CameraHelper.getPhotoPath()!!
        val aged = BitmapFactory.decodeFile(path)
        // Sums the absolute red, green and blue differences between the aged photo and the scene
        // at one pixel.
        fun diff(x: Int, y: Int) = listOf(Color::red, Color::green, Color::blue).sumOf { Math.abs(it(aged.getPixel(x, y)) - it(scene.getPixel(x, y))) }
        // (120, 90) lies inside the face oval above the brows and must change by more than 30. (5,
        // 5) is background and must stay within 30.
        assertTrue(diff(120, 90) > 30)
        assertTrue(diff(5, 5) < 30)
        val editor = shadowOf(home).nextStartedActivity
        assertEquals(PlaceSignsActivity::class.java.name, editor.component!!.className)
        assertEquals(path, editor.getStringExtra(PlaceSignsActivity.EXTRA_PATH))

        // no face: reported, and the screen stays for another shot
        ShadowToast.reset()
        val (_, camera) = shoot(R.id.tv_age_camera, Bitmap.createBitmap(240, 300, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GRAY) })
        assertEquals(app.getString(R.string.camera_no_face), ShadowToast.getTextOfLatestToast())
        assertFalse(camera.isFinishing)
        // Without a face, no photo file is left at the photo path.
        assertFalse(File(CameraHelper.getPhotoPath()!!).exists())
    }

    @Test
    fun cameraScreenChecksPermissionsAddsTheCameraAndPassesKeys() {
        val intent = Intent(app, CameraActivity::class.java)
        val asking = open(CameraActivity::class.java, intent)
        // Without grants, the screen asks for all three permissions at once.
        assertEquals(all.toList(), shadowOf(asking).lastRequestedPermission.requestedPermissions.toList())
        // Request code 1 with -1 for every permission denies them all: an alert dialog appears and
        // the screen finishes.
        asking.onRequestPermissionsResult(1, arrayOf<String?>(*all), IntArray(3) { -1 })
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog())
        assertTrue(asking.isFinishing)

        // granted: the cascades are copied (the mouth under its real name), the camera shows, a volume key shoots
        val (_, camera) = shoot(R.id.btn_fun_camera, drawnFace()) { it.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)) }
        val stasm = app.getDir("stasm", 0)
        // Each cascade file must be over 1000 bytes, so each one holds copied content.
        listOf("haarcascade_frontalface_alt2.xml", "haarcascade_mcs_lefteye.xml", "haarcascade_mcs_righteye.xml", "haarcascade_mcs_mouth.xml")
            .forEach { assertTrue(it, File(stasm, it).length() > 1000) }
        // The camera preview is the fragment tagged camera_tag.
        assertNotNull(camera.supportFragmentManager.findFragmentByTag("camera_tag"))
        assertTrue(camera.isFinishing)
    }
}
