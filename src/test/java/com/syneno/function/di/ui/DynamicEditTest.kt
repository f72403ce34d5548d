/*
 * Drives the animation editor under Robolectric. It opens the editor on a generated 100x100
 * gradient photo, either straight from an intent or by tapping through home and the gallery, then
 * checks its path, anchor, mask and zoom tools, playback, export, saving and exit. The project
 * loads off the main thread, so every test waits until the fragment's private isProjectReady flag
 * is true before it touches the image. Touch helpers take bitmap pixels and map them through the
 * image view's matrix. Point coordinates read back from ShapeStore are therefore compared in the
 * photo's own units.
 */
package com.syneno.function.di.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Environment
import android.os.SystemClock
import android.media.MediaFormat
import android.provider.MediaStore
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.ListView
import android.widget.RelativeLayout
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.syneno.PrefCache
import com.syneno.User
import com.syneno.R
import com.syneno.app.BaseGalleryPage
import com.syneno.bean.BitmapBean
import com.syneno.bean.ThumbnailBean
import com.syneno.function.di.db.DatabaseHandler
import com.syneno.function.di.model.Project
import com.syneno.function.di.openglutil.ExportTask
import com.syneno.function.di.render.MaskEditor
import com.syneno.function.di.render.ShapeStore
import com.syneno.function.di.widget.RingProgressView
import com.syneno.function.di.widget.ZoomImageView
import com.syneno.function.gallery.ui.GalleryActivity
import com.syneno.function.gallery.utils.ThumbnailRepository
import com.syneno.function.share.ui.ShareActivity
import com.syneno.function.store.StoreManager
import com.syneno.privateField
import com.syneno.stats.SaveCounter
import com.syneno.stub.media.MediaStoreProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * Native graphics mode gives real Bitmap pixels, which getPixel assertions and the gradient photo
 * depend on.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DynamicEditTest {
    /**
     * The harness supplies the media folder and the high-level tap, drag and dialog helpers used
     * by openFromHome; close() releases it.
     */
    private val user = User()
    private val media = user.media
    /**
     * Set only by open() or by a test that builds the editor itself, so tests that go through
     * openFromHome leave it unassigned.
     */
    private lateinit var controller: ActivityController<DynamicEditActivity>
    /**
     * The getters read through the controller on every use, so they follow a controller that a
     * test rebuilds halfway through.
     */
    private val activity get() = controller.get()
    private val fragment get() = activity.supportFragmentManager.findFragmentByTag("dynamic_fragment") as DynamicImageFragment
    private val image get() = activity.findViewById<ZoomImageView>(R.id.iv_source_image)

    @Before
    fun fresh() {
        PrefCache.clear()
        ThumbnailRepository.release()
        // Clears DatabaseHandler's static instance by reflection, so the next getInstance builds a
        // database for this test's context instead of reusing one from an earlier test.
        DatabaseHandler::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    @After
    fun close() {
        // Guarded because controller is lateinit and openFromHome never assigns it.
        if (::controller.isInitialized) controller.pause().stop().destroy()
        user.close()
        // Set by the GIF save test; cleared so later tests fall back to the default media folder.
        System.clearProperty("syneno.media.dir")
    }

    private fun photo(): File {
        // Written under the harness's media root; mkdirs because that folder may not exist yet.
        val file = File(media.root(), "still.png").apply { parentFile!!.mkdirs() }
        val bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)
        // Red is 2x and green is 2y, so no two pixels match. For example, (20, 50) is rgb(40, 100,
        // 128) and (60, 50) is rgb(120, 100, 128), which lets the export test tell a moved pixel
        // from a still one.
        for (x in 0 until 100) for (y in 0 until 100) bitmap.setPixel(x, y, Color.rgb(x * 2, y * 2, 128))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }

    /**
     * Polls up to 500 times, draining the main looper and then sleeping 10 ms, which gives
     * background work real time to post its results before the test fails with "timed out".
     */
    private fun until(check: () -> Boolean) {
        repeat(500) {
            ShadowLooper.idleMainLooper()
            if (check()) return
            Thread.sleep(10)
        }
        fail("timed out")
    }

    /**
     * The default bean leaves type unset and is treated as a still photo; tests pass type = 1 for
     * a video source.
     */
    private fun open(bean: BitmapBean = BitmapBean().apply { path = photo().path }) {
        controller = Robolectric.buildActivity(DynamicEditActivity::class.java,
            Intent(Intent.ACTION_MAIN).putExtra("images", bean)).setup()
        until { fragment.privateField("isProjectReady") == true }
    }

    private fun touch(action: Int, x: Float, y: Float) {
        // Maps the bitmap point through the view's current imageMatrix, so (50, 50) hits the same
        // photo pixel whatever the fit or zoom.
        val p = floatArrayOf(x, y).also { image.imageMatrix.mapPoints(it) }
        val now = SystemClock.uptimeMillis()
        // Every event uses the same time for down and event time and carries no meta state.
        image.dispatchTouchEvent(MotionEvent.obtain(now, now, action, p[0], p[1], 0))
    }

    /**
     * The first pair is sent as DOWN, every later pair as MOVE, and the last pair again as UP, so
     * a single pair makes a tap in place.
     */
    private fun drag(vararg points: Pair<Float, Float>) {
        touch(MotionEvent.ACTION_DOWN, points[0].first, points[0].second)
        points.drop(1).forEach { touch(MotionEvent.ACTION_MOVE, it.first, it.second) }
        touch(MotionEvent.ACTION_UP, points.last().first, points.last().second)
    }

    /**
     * Measures and lays out the tool list by hand so its view holders exist; otherwise
     * findViewHolderForAdapterPosition returns null and the !! throws.
     */
    private fun tool(position: Int) {
        val list = activity.findViewById<RecyclerView>(R.id.dynamic_recycler_view)
        list.measure(1000, 200)
        list.layout(0, 0, 1000, 200)
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }

    /**
     * Reads the global ShapeStore and keeps only active points, so points the store holds but
     * marks inactive are not counted.
     */
    private val points get() = ShapeStore.instance.points.filter { it.isActive }

    /**
     * Replays the intent the gallery starts, so the editor is reached the way the animate pick
     * launches it. The 100 px width shows the photo was decoded at full size. Reopening the same
     * PNG with type 1 shows that isVideoSource follows the bean's type and not the file.
     */
    @Test
    fun animatePickInTheGalleryOpensTheEditorWithThePhoto() {
        val photo = photo()
        val caller = Robolectric.buildActivity(Activity::class.java).setup().get()
        GalleryActivity.launchSelectForAnimate(caller, "main", false, 9)
        val gallery = Robolectric.buildActivity(GalleryActivity::class.java, shadowOf(caller).nextStartedActivity).setup().get()
        gallery.supportFragmentManager.fragments.filterIsInstance<BaseGalleryPage>().first()
            .onThumbnailClicked(ThumbnailBean().apply { path = photo.path })
        val started = shadowOf(gallery).nextStartedActivity
        assertEquals(DynamicEditActivity::class.java.name, started.component!!.className)
        controller = Robolectric.buildActivity(DynamicEditActivity::class.java, started).setup()
        until { fragment.privateField("isProjectReady") == true }
        assertEquals(100, (image.drawable as BitmapDrawable).bitmap.width)
        assertFalse(fragment.isVideoSource)
        // Torn down by hand because open() replaces the controller, and close() only ends the last
        // one.
        controller.pause().stop().destroy()

        open(BitmapBean().apply { path = photo.path; type = 1 })
        assertTrue(fragment.isVideoSource)
    }

    @Test
    fun pathAnchorAndRemoveToolsAreKeptInTheProject() {
        open()
        // These four positions along y = 50 must produce exactly two free points, ending at 75 and
        // 95.
        drag(5f to 50f, 40f to 50f, 75f to 50f, 95f to 50f)
        val path = points.filter { !it.isFixed }
        assertEquals(2, path.size)
        assertEquals(75f, path[0].endX, 0.5f)
        assertEquals(95f, path[1].endX, 0.5f)

        // Tool position 1 places a fixed point where the finger lands; position 2 then takes it
        // away when the same spot is tapped.
        tool(1)
        drag(50f to 90f)
        val anchor = points.single { it.isFixed }
        assertEquals(90f, anchor.y, 0.5f)

        tool(2)
        drag(50f to 90f)
        assertTrue(points.none { it.isFixed })

        // Reloads the project from a fresh DatabaseHandler lookup to prove each tool change was
        // stored. The stored project must keep the same number of free points, no active fixed
        // point, and a farthest end at 95.
        val project = fragment.privateField("project") as Project
        val db = DatabaseHandler.getInstance(activity)
        val stored = db.getProject(project.id).apply { load(activity, db) }
        assertEquals(path.size, stored.points.count { it.isActive && !it.isFixed })
        assertTrue(stored.points.none { it.isActive && it.isFixed })
        assertEquals(95f, stored.points.filter { !it.isFixed }.maxOf { it.endX }, 0.5f)
    }

    @Test
    fun magnifierSwapsCornerOnTheFirstTouchAndAnEmptyMaskCanBeErased() {
        open()
        tool(1)
        // A finger at the photo's top-right corner would sit under a magnifier placed there. The
        // first DOWN alone must move the magnifier to the parent's left edge.
        touch(MotionEvent.ACTION_DOWN, 99f, 1f)
        val rules = (activity.findViewById<View>(R.id.imageZoom).layoutParams as RelativeLayout.LayoutParams).rules
        assertNotEquals(0, rules[RelativeLayout.ALIGN_PARENT_LEFT]) // start, resolved
        touch(MotionEvent.ACTION_UP, 99f, 1f)

        (fragment.privateField("toolsController") as MaskEditor).mode = 6
        // Sets the mask editor's mode through its private field and drags in mode 6 while nothing
        // has been drawn on the mask yet; this must not fail.
        drag(30f to 30f, 40f to 40f)
        (fragment.privateField("toolsController") as MaskEditor).mode = 3
        // A drag in mode 3 follows, after which the project must hold a lastBitmap.
        drag(30f to 30f, 40f to 40f)
        assertNotNull((fragment.privateField("project") as Project).lastBitmap)
    }

    /**
     * Each pick opens the detail panel, chooses a tool and expects the panel hidden again. The
     * arrow drag adds one point ending at x 30. The mask drag turns pixel (65, 65) opaque and the
     * eraser clears it. The zoom drag changes the view matrix without adding a second point.
     */
    @Test
    fun theDetailToolsIconOpensTheArrowMaskAndZoomTools() {
        open()
        val project = fragment.privateField("project") as Project
        val panel = activity.findViewById<View>(R.id.buttonsLayout)
        fun pick(id: Int) {
            activity.findViewById<View>(R.id.imageDetailTools).performClick()
            assertEquals(View.VISIBLE, panel.visibility)
            activity.findViewById<View>(id).performClick()
            assertEquals(View.INVISIBLE, panel.visibility)
        }
        pick(R.id.btMovimento)
        drag(20f to 20f, 30f to 25f)
        assertEquals(30f, points.single().endX, 0.5f)
        pick(R.id.btMask)
        drag(60f to 60f, 70f to 70f)
        assertNotEquals(0, Color.alpha(project.lastBitmap!!.getPixel(65, 65)))
        pick(R.id.btApagarMascara)
        drag(60f to 60f, 70f to 70f)
        assertEquals(0, Color.alpha(project.lastBitmap!!.getPixel(65, 65)))
        pick(R.id.btZoom)
        // A copy, so the comparison is against the matrix as it was before the drag and not the
        // object the view keeps changing.
        val before = android.graphics.Matrix(image.imageMatrix)
        drag(50f to 50f, 60f to 60f)
        assertNotEquals(before, image.imageMatrix)
        assertEquals(1, points.size)
    }

    /**
     * Calls ExportTask's private frame method at progress 0.5 with no reuse bitmap. Pixel (60, 50)
     * lies under the painted mask and must match the source. Pixel (20, 50) lies on the path and
     * must have moved.
     */
    @Test
    fun theExportHoldsThePaintedMaskStill() {
        open()
        drag(5f to 50f, 40f to 50f, 75f to 50f, 95f to 50f)
        (fragment.privateField("toolsController") as MaskEditor).mode = 3
        // A single tap in mode 3 at (60, 50) is enough for the mask to hold that pixel.
        drag(60f to 50f)
        val project = fragment.privateField("project") as Project
        val frame = ExportTask::class.java.getDeclaredMethod("frame", Float::class.javaPrimitiveType, Bitmap::class.java)
            .apply { isAccessible = true }.invoke(ExportTask(activity, project), 0.5f, null) as Bitmap
        assertEquals(project.sourceBitmap.getPixel(60, 50), frame.getPixel(60, 50))
        assertNotEquals(project.sourceBitmap.getPixel(20, 50), frame.getPixel(20, 50))
    }

    /** Home → Animate → the gallery's animate pick → the photo, all by touch. */
    private fun openFromHome(): DynamicEditActivity {
        // A 240x180 photo whose colour is picked by x / 80: red for x 0 to 79, green for 80 to
        // 159, blue for 160 to 239.
        user.photo("stripes", 240, 180) { x, _ -> intArrayOf(Color.RED, Color.GREEN, Color.BLUE)[x / 80] }
        val home = user.home()
        user.tap(home.findViewById(R.id.tv_animate))
        val gallery = user.next(home)
        // The gallery shows one dialog on opening; it is closed with back before the thumbnails
        // are used.
        user.back(user.shownDialogs().single())
        user.until { user.thumbnails(gallery).isNotEmpty() }
        user.tap(user.thumbnails(gallery).single())
        val editor = user.next(gallery) as DynamicEditActivity
        // Waits through fragment(editor), because this path builds no controller for the fragment
        // getter to use.
        until { fragment(editor).privateField("isProjectReady") == true }
        return editor
    }

    /**
     * The same tag lookup as the fragment getter, for an editor reached by taps rather than
     * through the controller.
     */
    private fun fragment(editor: DynamicEditActivity) =
        editor.supportFragmentManager.findFragmentByTag("dynamic_fragment") as DynamicImageFragment

    /**
     * Two points drawn across the stripes, then play. A real 200 ms sleep lets off-thread
     * rendering run, and 800 ms of looper time lets the frames post. Row 90 of the shown frame
     * must then differ somewhere from the still. A second tap must stop playback, reset the ring
     * to 0 and show the detail tools icon again.
     */
    @Test
    fun theOpenedEditorTakesTouchesPlaysAlongThePathAndStops() {
        val editor = openFromHome()
        val image = editor.findViewById<ZoomImageView>(R.id.iv_source_image)
        val still = (fragment(editor).privateField("project") as Project).sourceBitmap
        user.drag(image, 60f to 150f, 120f to 150f, 180f to 150f)
        assertEquals(2, points.size)
        user.tap(editor.findViewById(R.id.iv_play))
        assertTrue(ShapeStore.isPlaying())
        Thread.sleep(200)
        ShadowLooper.idleMainLooper(800, java.util.concurrent.TimeUnit.MILLISECONDS)
        val frame = (image.drawable as BitmapDrawable).bitmap
        assertTrue((0 until still.width).any { x -> still.getPixel(x, 90) != frame.getPixel(x, 90) })
        val ring = editor.findViewById<RingProgressView>(R.id.play_animate)
        assertTrue(ring.currentProgress > 0)
        user.tap(editor.findViewById(R.id.iv_play))
        assertFalse(ShapeStore.isPlaying())
        assertEquals(0, ring.currentProgress)
        assertEquals(View.VISIBLE, editor.findViewById<View>(R.id.imageDetailTools).visibility)
    }

    /**
     * Pointing the media folder at external storage makes the saved GIF land in StoreManager's
     * storage folder. List item 0 of the save dialog must write one file that starts with the
     * GIF89a signature, decodes as an image and is found by the repository's media load. The
     * editor must also start ShareActivity and finish.
     */
    @Test
    fun aGifSavedAndSharedIsInTheGalleryAndClosesTheEditor() {
        System.setProperty("syneno.media.dir", Environment.getExternalStorageDirectory().path)
        val editor = openFromHome()
        user.drag(editor.findViewById(R.id.iv_source_image), 60f to 150f, 120f to 150f, 180f to 150f)
        user.tap(editor.findViewById(R.id.save))
        user.tap((user.shownDialogs().single() as AlertDialog).listView.getChildAt(0))
        user.until { shadowOf(editor).peekNextStartedActivity() != null }
        assertTrue(user.next(editor) is ShareActivity)
        assertTrue(editor.isFinishing)
        val saved = StoreManager.getInstance().getStorageDir().listFiles()!!.single()
        assertEquals("GIF89a", String(saved.readBytes().copyOf(6)))
        assertNotNull(android.graphics.BitmapFactory.decodeFile(saved.path))
        assertNotNull(ThumbnailRepository.loadMedia(true).find { it.path == saved.path })
    }

    /**
     * List item 1 asks for a video. With no encoder registered, the save must end with the failure
     * toast, hide the saving animation and start no activity.
     */
    @Test
    fun aVideoThatCannotBeEncodedEndsTheSaveWithAMessage() {
        val editor = openFromHome()
        user.drag(editor.findViewById(R.id.iv_source_image), 60f to 150f, 120f to 150f, 180f to 150f)
        user.tap(editor.findViewById(R.id.save))
        // this phone has no video encoder
        user.tap((user.shownDialogs().single() as AlertDialog).listView.getChildAt(1))
        user.until { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(editor.getString(R.string.image_edit_save_fail), ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, editor.findViewById<View>(R.id.saving_video_anim_view).visibility)
        assertNull(shadowOf(editor).peekNextStartedActivity())
    }

    /**
     * Registers an AVC encoder that copies its input straight to its output, so the encoding step
     * can complete. A type 1 source saved as video must leave one .mp4 longer than 3 bytes in the
     * vault, nothing in the storage folder and an edit count of 1, and open ShareActivity.
     */
    @Test
    fun aVideoSourceSavesItsVideoToTheVaultAndShares() {
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, ShadowMediaCodec.CodecConfig(15000, 15000) { input, output -> output.put(input) })
        open(BitmapBean().apply { path = photo().path; type = 1 })
        drag(5f to 50f, 40f to 50f, 75f to 50f)
        activity.findViewById<View>(R.id.save).performClick()
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView as ListView
        list.performItemClick(list, 1, 1)
        until { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(ShareActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        val video = ThumbnailRepository.getVaultDir().walk().single { it.isFile }
        assertTrue(video.name.endsWith(".mp4") && video.length() > 3)
        assertTrue(StoreManager.getInstance().getStorageDir().listFiles().isNullOrEmpty())
        assertEquals(1, SaveCounter.editCount)
    }

    /**
     * The exit icon and the back key show the same exitDialog object. Its OK button finishes the
     * activity.
     */
    @Test
    fun exitIconBackAndKeysAskBeforeLeaving() {
        open()
        activity.findViewById<View>(R.id.exit).performClick()
        val dialog = fragment.privateField("exitDialog") as AlertDialog
        assertTrue(dialog.isShowing)
        dialog.dismiss()
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertTrue(dialog.isShowing)
        dialog.window!!.findViewById<View>(R.id.btn_ok).performClick()
        assertTrue(activity.isFinishing)
    }
}
