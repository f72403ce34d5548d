/*
 * Tests the camera's parts one at a time without opening the camera: the face tasks, the
 * permission screen, the frame analyzer and the recording broadcasts. The face tasks run OpenCV
 * cascade detection on a file path or a bitmap. They report through a FaceResultListener, either
 * with FacePoints or with an integer status, and a success also lands in FaceManager's singleton.
 * The permission screen posts PermissionEvents on the default EventBus; this class is subscribed
 * only while that test runs. The analyzer is fed hand-built ImageProxy objects, and the broadcasts
 * are delivered by draining the main looper.
 */
package com.syneno.function.camera

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Point
import android.os.Looper
import androidx.camera.core.ImageProxy
import com.syneno.function.camera.broadcast.RecordStateBroadCastReceive
import com.syneno.function.camera.face.FaceBitmapTask
import com.syneno.function.camera.face.FaceFileTask
import com.syneno.function.camera.face.FaceResultListener
import com.syneno.function.camera.feature.FaceManager
import com.syneno.function.camera.feature.model.FacePoints
import com.syneno.ui.activity.CameraActivity
import com.syneno.ui.activity.PermissionRequestActivity
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.opencv.android.OpenCVLoader
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileOutputStream
import java.lang.reflect.Proxy
import java.nio.ByteBuffer

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CameraPartsTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun faceTasksReportThePointsOrTheErrorStatus() {
        // OpenCV is loaded and the cascade files are copied into app storage first, because the
        // detection in both tasks depends on them.
        OpenCVLoader.initDebug()
        CameraActivity.copyCascadeFiles(app)
        val results = ArrayList<Any>()
        val listener = object : FaceResultListener {
            override fun onSuccess(points: FacePoints) { results.add(points) }
            override fun onError(status: Int) { results.add(status) }
        }
        // Each file is named after the current result count, which keeps successive images in
        // separate files.
        fun file(bitmap: Bitmap) = File(app.cacheDir, "photo${results.size}.png").apply {
            FileOutputStream(this).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }.path
        val fromFile = FaceFileTask(listener)
        // detectFromPath does the detection and notifyResult hands its outcome to the listener.
        // Both are called directly, so everything runs on the test thread.
        fromFile.notifyResult(fromFile.detectFromPath(file(drawnFace())))
        val points = results.removeAt(0) as FacePoints
        // Detection is allowed 8 px of slack across and 10 px down from the eye and mouth centres
        // that drawnFace paints.
        fun near(expected: Point, actual: Point) = assertTrue("$actual", Math.abs(expected.x - actual.x) < 8 && Math.abs(expected.y - actual.y) < 10)
        near(Point(92, 128), points.leftEye)
        near(Point(148, 128), points.rightEye)
        near(Point(120, 200), points.mouth)
        assertEquals(points, FaceManager.getInstance(app).facePoints)
        // FaceManager takes the face width as twice the eye distance. Eyes near x 92 and 148 are
        // about 56 apart, which gives a width of about 112.
        assertEquals(points.eyeDistance * 2f, FaceManager.getInstance(app).faceParams.faceWidth)

        val fromBitmap = FaceBitmapTask(listener)
        fromBitmap.notifyResult(fromBitmap.detectFromBitmap(drawnFace()))
        // The bitmap task finds the same face: its left eye lies half the eye distance left of the
        // centre line at x 120.
        near(Point(120 - points.eyeDistance / 2, 128), (results.removeAt(0) as FacePoints).leftEye)

        // The failure cases, in order: no path, a missing file, a grey image with no face, and a
        // null bitmap. Each adds a status instead of points, giving the list asserted below.
        fromFile.notifyResult(fromFile.detectFromPath())
        fromFile.notifyResult(fromFile.detectFromPath(File(app.cacheDir, "none.jpg").path))
        fromFile.notifyResult(fromFile.detectFromPath(file(Bitmap.createBitmap(241, 300, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GRAY) })))
        fromBitmap.notifyResult(fromBitmap.detectFromBitmap(null))
        assertEquals(listOf<Any>(0, 2, 3, 2), results)
    }

    /**
     * Collects the events caught by the subscriber below. It is an instance field because EventBus
     * registers this test object itself.
     */
    private val events = ArrayList<String>()

    @Subscribe
    fun onPermission(event: PermissionEvents) {
        events.add("${event.permission} ${event.granted}")
    }

    @Test
    fun permissionScreenAsksReportsAndCloses() {
        // The test registers only around the screens it checks, and unregisters before the
        // asserts.
        EventBus.getDefault().register(this)
        fun screen(type: Int) = Robolectric.buildActivity(PermissionRequestActivity::class.java,
            Intent(app, PermissionRequestActivity::class.java).putExtra("asdwuhzcsd", type)).setup().get()
        // Type 1000 asks for the camera permission, as the requested list shows. The intent extra
        // is passed under its key exactly as given.
        val camera = screen(1000)
        assertEquals(listOf(Manifest.permission.CAMERA), shadowOf(camera).lastRequestedPermission.requestedPermissions.toList())
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // Request code 2 with a result of 0 (PERMISSION_GRANTED) reports the camera as granted,
        // and the screen closes.
        camera.onRequestPermissionsResult(2, arrayOf(Manifest.permission.CAMERA), intArrayOf(0))
        val audio = screen(1001)
        // A result of -1 (PERMISSION_DENIED) reports audio as not granted.
        audio.onRequestPermissionsResult(2, arrayOf(Manifest.permission.RECORD_AUDIO), intArrayOf(-1))
        // The camera is already granted, so this screen reports true and closes without any result
        // being delivered. That gives the third event.
        val held = screen(1000)
        EventBus.getDefault().unregister(this)
        assertEquals(listOf("${Manifest.permission.CAMERA} true", "${Manifest.permission.RECORD_AUDIO} false", "${Manifest.permission.CAMERA} true"), events)
        assertTrue(camera.isFinishing && audio.isFinishing && held.isFinishing)
    }

    @Test
    fun analyzerReportsRateAndBrightnessAndRecordingEventsArrive() {
        var closed = 0
        // Every plane buffer holds sixteen bytes of 100, so the average luma of any frame is
        // exactly 100.
        val plane = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ImageProxy.PlaneProxy::class.java)) { _, _, _ ->
            ByteBuffer.wrap(ByteArray(16) { 100 })
        }
        // The image counts its close calls and answers its other calls with the single plane.
        val image = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ImageProxy::class.java)) { _, method, _ ->
            if (method.name == "close") closed++ else arrayOf(plane as ImageProxy.PlaneProxy)
        } as ImageProxy
        val analyzer = FrameAnalyzer()
        val lumas = ArrayList<Double>()
        analyzer.addListener { lumas.add(it) }
        // Three frames are sent 50 ms apart. Luma is reported once, and the rate comes out near
        // 1000 / 50 = 20 frames per second. The range 17 to 21 leaves room for sleeps that
        // overrun.
        repeat(3) {
            if (it > 0) Thread.sleep(50)
            analyzer.analyze(image)
        }
        assertEquals(listOf(100.0), lumas)
        assertTrue("${analyzer.fps}", analyzer.fps in 17.0..21.0)
        // Every frame is closed after it is analysed, including the ones that reported no luma.
        assertEquals(3, closed)

        val got = ArrayList<String>()
        val receiver = object : RecordStateBroadCastReceive() {
            override fun onRecorderStateChanged(state: Int) { got.add("recorder $state") }
            override fun onTakePictureStateChanged(intent: Intent) { got.add("photo ${intent.getStringExtra(TAKEPICTRUE_FILEPATH)} ${intent.getIntExtra(TAKEPICTRUE_TYPE, -1)}") }
            override fun onCameraStateChanged(state: Int) { got.add("camera $state") }
            override fun onCountDownTimeChanged(time: String) { got.add("countdown $time") }
            override fun onOrientationChanged() { got.add("orientation") }
        }
        // The receiver is registered before the sends and unregistered only after idle(), since
        // the broadcasts are delivered on the main looper.
        RecordStateBroadCastReceive.register(app, receiver)
        RecordStateBroadCastReceive.sendRecorderState(2)
        RecordStateBroadCastReceive.sendTakePictureState("/a.jpg", 1)
        RecordStateBroadCastReceive.sendCameraState(3)
        RecordStateBroadCastReceive.sendCountDownTime("3")
        RecordStateBroadCastReceive.sendOrientationChanged()
        idle()
        RecordStateBroadCastReceive.unregister(app, receiver)
        assertEquals(listOf("recorder 2", "photo /a.jpg 1", "camera 3", "countdown 3", "orientation"), got)
    }
}
