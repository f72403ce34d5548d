/*
 * Drives CollageActivity through touches, clicks and dialogs under Robolectric with native
 * graphics, then checks cell matrices, layout sizes and rendered pixels. Photos either come as PNG
 * files in the cache folder, handed straight to CollageActivity.start, or through the home,
 * gallery and Next path the User helper taps through. Drawing the collage frame onto a bitmap is
 * how colours and shapes are checked. touch shifts frame coordinates to window coordinates before
 * dispatching. Posted or background work is awaited with until, which drains the main looper up to
 * 300 times before failing.
 */
package com.syneno.function.collage.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Point
import android.os.Bundle
import android.os.Environment
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import com.syneno.R
import com.syneno.User
import com.syneno.findAll
import com.syneno.bean.BitmapBean
import com.syneno.function.camera.filter.GPUImageFilterTools
import com.syneno.function.collage.model.CollageTemplate
import com.syneno.function.collage.model.DragOffset
import com.syneno.function.collage.model.TemplateRatio
import com.syneno.function.gallery.ui.GalleryActivity
import com.syneno.function.store.StoreManager
import com.syneno.privateField
import com.syneno.stub.media.MediaStoreProvider
import com.syneno.ui.view.BottomTabView
import com.syneno.ui.view.CustomNumSeekBar
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import jp.co.cyberagent.android.gpuimage.GPUImageView
import jp.co.cyberagent.android.gpuimage.filter.GPUImageBrightnessFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageContrastFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSepiaToneFilter
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CollageActivityTest {
    /**
     * A plain activity that launches the collage, so the intent it started can be read back from
     * its shadow.
     */
    private val caller = Robolectric.buildActivity(Activity::class.java).setup().get()
    private lateinit var controller: ActivityController<CollageActivity>
    private lateinit var activity: CollageActivity
    /**
     * The helper that writes photos into the media store and taps through screens. It is closed
     * after every test.
     */
    private val user = User()
    private val dir = RuntimeEnvironment.getApplication().cacheDir

    @After
    fun close() {
        // Only tests that went through open() have a controller to destroy. Closing the helper and
        // clearing the media property happen after every test.
        if (::controller.isInitialized) controller.destroy()
        user.close()
        System.clearProperty("syneno.media.dir")
    }

    private fun photo(name: String, color: Int): BitmapBean {
        val file = File(dir, "$name.png")
        // A 200 by 100 px image in one colour, wider than it is tall.
        file.outputStream().use { Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return BitmapBean().apply { path = file.path }
    }

    /** A 1x1 GIF of two frames, red then green, 100 ms each. */
    private fun gif(): BitmapBean = BitmapBean().apply { path = user.gif(File(dir, "a.gif")).path; type = 1 }

    private fun open(beans: List<BitmapBean>, funType: Int = 5): CollageActivity {
        // The collage is started from caller, and the activity is built from the intent caller
        // started, so it receives exactly those extras.
        CollageActivity.start(caller, ArrayList(beans), 106, "main", funType)
        controller = Robolectric.buildActivity(CollageActivity::class.java, shadowOf(caller).nextStartedActivity).setup()
        activity = controller.get()
        // Waits for the cells to exist: one for fun type 4, otherwise one per photo up to nine.
        // Two photos give two cells.
        until { cells().size == minOf(beans.size, if (funType == 4) 1 else 9) }
        return activity
    }

    /** Home → Grid → the gallery → the media store's pictures, newest first → Next, all by touch. */
    private fun openFromHome(): CollageActivity {
        val home = user.home()
        user.tap(home.findViewById(R.id.btn_fun_grid))
        val gallery = user.next(home)
        // The gallery is ready once it shows as many thumbnails as there are files in the media
        // root's Camera folder.
        user.until { user.thumbnails(gallery).size == File(user.media.root(), "Camera").list()!!.size }
        for (i in user.thumbnails(gallery).indices) user.tap(user.thumbnails(gallery)[i])
        user.tap(gallery.findViewById(R.id.select_next))
        activity = user.next(gallery) as CollageActivity
        // Also waits for every CollagePathView to have its bitmap, since the photos load after the
        // cells appear.
        until { cells().size == user.thumbnails(gallery).size && cells().all { (it as? CollagePathView)?.sourceBitmap != null } }
        return activity
    }

    /** Red, green and blue photos (tall: they overflow a cell at its top and bottom, not its sides), in that order from the newest. */
    private fun threePhotos() = listOf(Color.RED, Color.GREEN, Color.BLUE).forEachIndexed { i, color ->
        user.photo("p$i", 60, 240) { _, _ -> color }.setLastModified(System.currentTimeMillis() - i * 60_000L)
    }

    /** GPUImage builds its view only where the device reports OpenGL ES 2 (the GPU draws nothing here). */
    private fun glDevice() {
        // The activity manager's configuration info is what the device reports as its supported
        // OpenGL ES version.
        val am = RuntimeEnvironment.getApplication().getSystemService(android.app.ActivityManager::class.java)
        shadowOf(am).setDeviceConfigurationInfo(android.content.pm.ConfigurationInfo().apply { reqGlEsVersion = 0x20000 })
    }

    private fun until(check: () -> Boolean) {
        // Up to 300 rounds of idling followed by a 10 ms sleep, about three seconds plus the work
        // itself, before the test fails.
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idle()
            if (check()) return
            Thread.sleep(10)
        }
        fail("timed out")
    }

    private fun frame() = activity.findViewById<FrameLayout>(R.id.collage_frame)
    private fun cells() = (0 until frame().childCount).map { frame().getChildAt(it) }.filterIsInstance<CollageEditor>()
    private fun handles() = (0 until frame().childCount).map { frame().getChildAt(it) }.filterIsInstance<DragPointView>().single()
    private fun strip() = activity.findViewById<LinearLayout>(R.id.collage_templates)
    private fun click(id: Int) = activity.findViewById<View>(id).performClick().also { shadowOf(Looper.getMainLooper()).idle() }

    /**
     * Draws the frame and its cells onto a bitmap the size of the frame. Every colour check reads
     * from this.
     */
    private fun render(): Bitmap = Bitmap.createBitmap(frame().width, frame().height, Bitmap.Config.ARGB_8888).also { frame().draw(Canvas(it)) }

    /** Touches the screen over the collage frame: each step is an action and its pointers (x, y), in frame pixels. */
    private fun touch(vararg steps: Pair<Int, List<Pair<Float, Float>>>) {
        val time = SystemClock.uptimeMillis()
        // The frame's window position is added to every pointer, so callers give coordinates
        // relative to the frame.
        val at = IntArray(2).also { frame().getLocationInWindow(it) }
        for ((action, points) in steps) {
            // Pointer ids run 0, 1 and so on in list order, so the same finger keeps its id from
            // step to step.
            val properties = points.indices.map { MotionEvent.PointerProperties().apply { id = it } }.toTypedArray()
            val coords = points.map { MotionEvent.PointerCoords().apply { x = it.first + at[0]; y = it.second + at[1] } }.toTypedArray()
            // All events share one down time and are dispatched to the activity, so hit-testing
            // finds the cell or handle under the point.
            activity.dispatchTouchEvent(MotionEvent.obtain(time, time, action, points.size, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0))
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /**
     * The cell's draw matrix as nine values, indexed with Matrix constants such as MSCALE_X and
     * MTRANS_X.
     */
    private fun values(cell: CollageEditor) = FloatArray(9).also { cell.drawMatrix.getValues(it) }
    /**
     * Samples at fractions of the width and height: (0.75, 0.5) is the middle of the right half.
     */
    private fun color(bitmap: Bitmap, fx: Float, fy: Float) = bitmap.getPixel((bitmap.width * fx).toInt(), (bitmap.height * fy).toInt())
    private fun near(expected: Float, actual: Float, tolerance: Float = 0.5f) = assertEquals(expected, actual, tolerance)

    @Test
    fun gridTemplatesForTheCountLayPhotosIntoTheirShapes() {
        open(listOf(photo("r", Color.RED), photo("g", Color.GREEN)))
        // Two photos offer three templates; the third is the slanted one.
        assertEquals(3, strip().childCount)
        // the slanted template: at one x, the top is the first photo's and the bottom the second's
        strip().getChildAt(2).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val shot = render()
        // 0.55 across stays clear of the slanted border. 0.005 across falls in the white gap at
        // the left edge.
        assertEquals(Color.RED, color(shot, 0.55f, 0.1f))
        assertEquals(Color.GREEN, color(shot, 0.55f, 0.9f))
        assertEquals(Color.WHITE, color(shot, 0.005f, 0.5f))
        // the strip counts the templates it was given last
        val adapter = CollageTemplateAdapter(activity, CollageTemplate.forCount(3), TemplateRatio(1, 1))
        adapter.setTemplates(CollageTemplate.forCount(2))
        // forCount(2) has the three templates the strip showed above.
        assertEquals(3, adapter.count)
    }

    @Test
    fun cellsPanZoomTurnFlipAndTakeAnotherPhoto() {
        open(listOf(photo("r", Color.RED), photo("g", Color.GREEN)))
        val (first, second) = cells()
        val view = first as View
        val cx = view.left + view.width / 2f
        val cy = view.top + view.height / 2f
        val before = values(first)
        // A one-finger drag of 20 px moves the translation by 20.
        touch(MotionEvent.ACTION_DOWN to listOf(cx to cy), MotionEvent.ACTION_MOVE to listOf(cx + 20 to cy), MotionEvent.ACTION_UP to listOf(cx + 20 to cy))
        near(before[Matrix.MTRANS_X] + 20, values(first)[Matrix.MTRANS_X])
        // two fingers 40 px apart move to 80 px apart, turned 30 degrees clockwise
        val far = cx - 20 + 80 * Math.cos(Math.PI / 6).toFloat() to cy + 80 * Math.sin(Math.PI / 6).toFloat()
        touch(MotionEvent.ACTION_DOWN to listOf(cx - 20 to cy),
            MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT) to listOf(cx - 20 to cy, cx + 20 to cy),
            MotionEvent.ACTION_MOVE to listOf(cx - 20 to cy, far), MotionEvent.ACTION_UP to listOf(cx - 20 to cy))
        val turned = values(first)
        // The scale, read as the length of the first column (scaleX, skewY), must double (80 /
        // 40), and the angle from atan2 must be 30 degrees.
        near(2 * before[Matrix.MSCALE_X], Math.hypot(turned[Matrix.MSCALE_X].toDouble(), turned[Matrix.MSKEW_Y].toDouble()).toFloat(), 0.01f)
        near(30f, Math.toDegrees(Math.atan2(turned[Matrix.MSKEW_Y].toDouble(), turned[Matrix.MSCALE_X].toDouble())).toFloat())
        // turns below a degree add up
        first.onRotateDelta(-0.5f)
        first.onRotateDelta(-0.5f)
        val more = values(first)
        // Two turns of -0.5 take the angle from 30 to 31 degrees.
        near(31f, Math.toDegrees(Math.atan2(more[Matrix.MSKEW_Y].toDouble(), more[Matrix.MSCALE_X].toDouble())).toFloat())
        // a tap selects the second cell; flip mirrors it, rotate turns it
        val other = second as View
        touch(MotionEvent.ACTION_DOWN to listOf(other.left + 10f to other.top + 10f), MotionEvent.ACTION_UP to listOf(other.left + 10f to other.top + 10f))
        // Selecting a cell shows its bar.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.collage_cell_bar).visibility)
        // the bar's map outlines both cells and marks the second
        val map = activity.findViewById<CollageView>(R.id.collage_cell_map).collage
        assertEquals(2, map.rects.size)
        // currentIndex 1 marks the second cell, the one that was tapped.
        assertEquals(1, map.currentIndex)
        assertTrue(second.hasChanged())
        click(R.id.collage_flip_horizontal)
        assertTrue(values(second)[Matrix.MSCALE_X] < 0)
        click(R.id.collage_rotate)
        // After rotate, scaleX is about 0: a quarter turn moves the scale into the skew entries.
        near(0f, values(second)[Matrix.MSCALE_X], 0.001f)
        // replace: the gallery's pick comes back into that cell
        click(R.id.collage_replace)
        val pick = shadowOf(activity).nextStartedActivity
        assertEquals("intent_action_change_image_to_collage", pick.action)
        val blue = photo("b", Color.BLUE)
        // The gallery's pick comes back as a bean under "images" inside a bundle that is itself
        // under "images". The screen loads it into the selected cell.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, Intent().putExtra("images", Bundle().apply { putParcelable("images", blue) }))
        until { cells()[1].bitmapBean?.path == blue.path }
        // (0.75, 0.5) lies in the second cell, which now shows blue.
        assertEquals(Color.BLUE, color(render(), 0.75f, 0.5f))
    }

    @Test
    fun undoRedoAndResetStepThroughTheChanges() {
        open(listOf(photo("r", Color.RED), photo("g", Color.GREEN)))
        val (first, second) = cells()
        val start = values(first)[Matrix.MTRANS_X]
        val w = frame().width
        val h = frame().height
        // This drag at a quarter of the width pans the first cell. The next one starts on the
        // middle border and widens the first cell by 30.
        touch(MotionEvent.ACTION_DOWN to listOf(w / 4f to h / 2f), MotionEvent.ACTION_MOVE to listOf(w / 4f + 20 to h / 2f), MotionEvent.ACTION_UP to listOf(w / 4f + 20 to h / 2f))
        touch(MotionEvent.ACTION_DOWN to listOf(w / 2f to h / 2f), MotionEvent.ACTION_MOVE to listOf(w / 2f + 30 to h / 2f), MotionEvent.ACTION_UP to listOf(w / 2f + 30 to h / 2f))
        // The width is read after the border drag, so width - 30 is the width before it.
        val width = (first as View).layoutParams.width.toFloat()
        // A tap near the right edge selects the second cell without adding an undo step.
        touch(MotionEvent.ACTION_DOWN to listOf(w * 0.9f to h / 2f), MotionEvent.ACTION_UP to listOf(w * 0.9f to h / 2f))
        click(R.id.collage_flip_horizontal)
        assertTrue(values(second)[Matrix.MSCALE_X] < 0)
        // Undo steps back one change at a time, newest first: the flip, then the border drag, then
        // the pan.
        click(R.id.collage_undo)
        assertTrue(values(second)[Matrix.MSCALE_X] > 0)
        click(R.id.collage_undo)
        assertEquals(width - 30, first.layoutParams.width.toFloat(), 1.5f)
        near(start + 20, values(first)[Matrix.MTRANS_X])
        click(R.id.collage_undo)
        near(start, values(first)[Matrix.MTRANS_X])
        // Redo replays them in the same order: the pan, the border drag, then the flip.
        click(R.id.collage_redo)
        near(start + 20, values(first)[Matrix.MTRANS_X])
        click(R.id.collage_redo)
        click(R.id.collage_redo)
        assertEquals(width, first.layoutParams.width.toFloat(), 0f)
        assertTrue(values(second)[Matrix.MSCALE_X] < 0)
        // a long press on undo goes back to the opening state
        activity.findViewById<View>(R.id.collage_undo).performLongClick()
        near(start, values(first)[Matrix.MTRANS_X])
        // The long press restores the translation, the width and the flip in one step.
        assertEquals(width - 30, first.layoutParams.width.toFloat(), 1.5f)
        assertTrue(values(second)[Matrix.MSCALE_X] > 0)
    }

    @Test
    fun handlesDragTheBorderWithinTheLayoutsRules() {
        open(listOf(photo("r", Color.RED), photo("g", Color.GREEN)))
        val w = frame().width
        val h = frame().height
        // findPointAt returns the index of the handle under a point, or -1 if there is none. The
        // middle of the frame is on the shared border; a quarter of the width is inside a cell.
        assertEquals(0, handles().findPointAt(Point(w / 2, h / 2), DragOffset()))
        assertEquals(-1, handles().findPointAt(Point(w / 4, h / 2), DragOffset()))
        val (first, second) = cells().map { it as View }
        val widths = first.layoutParams.width to second.layoutParams.width
        touch(MotionEvent.ACTION_DOWN to listOf(w / 2f to h / 2f), MotionEvent.ACTION_MOVE to listOf(w / 2f + 30 to h / 2f),
            MotionEvent.ACTION_UP to listOf(w / 2f + 30 to h / 2f))
        // Moving the border 30 px right grows the first cell and shrinks the second by the same
        // 30, within 1.5 px.
        assertEquals(widths.first + 30f, first.layoutParams.width.toFloat(), 1.5f)
        assertEquals(widths.second - 30f, second.layoutParams.width.toFloat(), 1.5f)
        // the second cell keeps its least width however far the border goes
        touch(MotionEvent.ACTION_DOWN to listOf(w / 2f + 30 to h / 2f), MotionEvent.ACTION_MOVE to listOf(w * 2f to h / 2f),
            MotionEvent.ACTION_UP to listOf(w * 2f to h / 2f))
        // Dragging to twice the frame width leaves the second cell between 1 px and a twentieth of
        // the frame width.
        assertTrue(second.layoutParams.width in 1..(w / 20))
    }

    @Test
    fun frameBarSetsTheGapAndTheCorners() {
        open(listOf(photo("r", Color.RED), photo("g", Color.GREEN)))
        val seekBar = activity.findViewById<CustomNumSeekBar>(R.id.collage_border_seekbar)
        val first = cells()[0]
        seekBar.progress = 40
        val side = minOf(frame().width, frame().height)
        // The gap is the progress in thousandths of the frame's shorter side: 40 on a 1000 px side
        // gives a 40 px left margin.
        assertEquals(side * 40 / 1000f, (first as View).layoutParams.let { (it as FrameLayout.LayoutParams).leftMargin.toFloat() }, 1f)
        // With square corners, the cell's region includes the pixel at (1, 1).
        assertTrue(first.region.contains(1, 1))
        // The second tab switches the bar to the corners, whose value starts at 0.
        activity.findViewById<BottomTabView>(R.id.tab_layout).getChildAt(1).performClick()
        assertEquals(0, seekBar.progress)
        seekBar.progress = 100
        // Full rounding cuts the corner pixel out of the cell's region, while its centre stays in.
        assertFalse(first.region.contains(1, 1))
        assertTrue(first.region.contains(first.width / 2, first.height / 2))
    }

    @Test
    fun aCellTakesAFilterFromThePicker() {
        glDevice()
        open(listOf(photo("r", Color.RED), photo("g", Color.GREEN)))
        val cell = cells()[0] as View
        touch(MotionEvent.ACTION_DOWN to listOf(cell.left + 10f to cell.top + 10f), MotionEvent.ACTION_UP to listOf(cell.left + 10f to cell.top + 10f))
        click(R.id.collage_filter)
        val picker = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        // The picker's rows follow FilterType order, so a type's ordinal is its row.
        val sepia = GPUImageFilterTools.FilterType.SEPIA.ordinal
        picker.listView.performItemClick(null, sepia, sepia.toLong())
        shadowOf(Looper.getMainLooper()).idle()
        // The selected cell's first child is its GPUImageView, which now holds the sepia filter.
        assertTrue(((cell as android.view.ViewGroup).getChildAt(0) as GPUImageView).filter is GPUImageSepiaToneFilter)
    }

    @Test
    fun eachCellKeepsItsOwnAdjustmentsInOneFilterGroup() {
        glDevice()
        open(listOf(photo("r", Color.RED), photo("g", Color.GREEN)))
        val seekBar = activity.findViewById<SeekBar>(R.id.collage_adjust_seekbar)
        // Clicks the adjustment menu entry at an index. Entry 2 leads to the contrast filter
        // asserted below, and entry 0 closes the panel.
        val entry = { index: Int -> activity.findViewById<LinearLayout>(R.id.collage_adjust_items).getChildAt(index).performClick() }
        // Taps the cell's centre, opens adjust and picks entry 2. When a contrast is given, it is
        // sent straight to the seek bar's listener as a user change. Returns the cell's filter
        // group.
        val tapAndAdjust = { cell: View, contrast: Int? ->
            val middle = listOf(cell.left + cell.width / 2f to cell.top + cell.height / 2f)
            touch(MotionEvent.ACTION_DOWN to middle, MotionEvent.ACTION_UP to middle)
            click(R.id.collage_adjust)
            entry(2)
            contrast?.let { shadowOf(seekBar).onSeekBarChangeListener.onProgressChanged(seekBar, it, true) }
            ((cell as android.view.ViewGroup).getChildAt(0) as GPUImageView).filter as GPUImageFilterGroup
        }
        val (first, second) = cells().map { it as View }
        val group = tapAndAdjust(first, 80)
        // The group holds brightness, then contrast; 80 percent contrast is 1.6.
        assertEquals(listOf(GPUImageBrightnessFilter::class.java, GPUImageContrastFilter::class.java), group.filters.map { it.javaClass })
        assertEquals(1.6f, group.filters[1].privateField("contrast") as Float, 0.001f)
        // the other cell starts from the menu's own value; the first keeps 80
        tapAndAdjust(second, null)
        // The second cell shows 50, the menu default, while the first cell shows 80 again once it
        // is reselected.
        assertEquals(50, seekBar.progress)
        assertEquals(1.6f, tapAndAdjust(first, null).filters[1].privateField("contrast") as Float, 0.001f)
        assertEquals(80, seekBar.progress)
        entry(0)
        // Entry 0 hides the adjustment panel.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.collage_adjust_panel).visibility)
    }

    @Test
    fun videoPlaysInItsCellAndGifAnimates() {
        // A one-byte file whose media info and first frame are registered with the shadows: 5 s
        // long, with a blue 160 by 90 frame.
        val video = File(dir, "v.mp4").apply { writeBytes(ByteArray(1)) }.path
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video), ShadowMediaPlayer.MediaInfo(5000, 0))
        ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(video), 0, Bitmap.createBitmap(160, 90, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) })
        open(listOf(BitmapBean().apply { path = video; type = 4 }, gif()))
        val (videoCell, gifCell) = cells()
        // The video cell is playing as soon as the screen is open.
        assertTrue((videoCell as CollageVideoView).isPlaying)
        // Robolectric's TextureView clears its area when drawn in software (a phone's draws
        // nothing there); hidden, the cell shows the still frame it draws under the video
        (videoCell as android.view.ViewGroup).getChildAt(0).visibility = View.INVISIBLE
        assertEquals(Color.BLUE, color(render(), 0.25f, 0.5f))
        assertTrue((gifCell as CollagePathView).hasGif())
        // The GIF's first frame, red, shows at 0.75 across. After 100 ms, the second frame, green,
        // shows.
        assertEquals(Color.RED, color(render(), 0.75f, 0.5f))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals(Color.GREEN, color(render(), 0.75f, 0.5f))
    }

    @Test
    fun cropAndCameraEntrancesOpenOnePhotoWithRatios() {
        val activity = open(listOf(photo("r", Color.RED), photo("g", Color.GREEN)), funType = 4)
        assertEquals("Crop", activity.findViewById<TextView>(R.id.collage_title).text)
        // Fun type 4 gives a crop screen with one cell and six ratio templates; the sixth one is
        // 16:9.
        assertEquals(6, strip().childCount)
        // the bar rounds the corners only
        assertEquals(1, activity.findViewById<BottomTabView>(R.id.tab_layout).childCount)
        assertEquals(0, activity.findViewById<CustomNumSeekBar>(R.id.collage_border_seekbar).progress)
        strip().getChildAt(5).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        near(16 / 9f, frame().width / frame().height.toFloat(), 0.02f)
    }

    @Test
    fun saveWritesTheCollageIntoTheAppsFolderAndTheGallery() {
        // Media files go under external storage for this test, and the provider set up here is
        // queried for the saved row.
        System.setProperty("syneno.media.dir", Environment.getExternalStorageDirectory().path)
        val media = Robolectric.setupContentProvider(MediaStoreProvider::class.java, MediaStore.AUTHORITY)
        val activity = open(listOf(photo("r", Color.RED), photo("g", Color.GREEN)))
        click(R.id.collage_save)
        until { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // Exactly one file in the app's storage folder: the saved collage.
        val saved = StoreManager.getInstance().getStorageDir().listFiles()!!.single()
        val pixel = BitmapFactory.decodeFile(saved.path).let { color(it, 0.25f, 0.5f) }
        // The centre of the left half is red: red above 240 and green below 16.
        assertTrue(Color.red(pixel) > 240 && Color.green(pixel) < 16)
        // The result intent's data points at the media store row of the saved file.
        media.query(shadowOf(activity).resultIntent.data!!, null, null, null, null).use {
            assertTrue(it.moveToFirst())
            assertEquals(saved.path, it.getString(it.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)))
        }
        // A gallery refresh broadcast follows the save.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents.any { it.action == "action_refresh_gallery" })
    }

    /** The pixels of the cell's shape, 4 px in from its edges, as the collage draws them. */
    private fun cellPixels(shot: Bitmap, cell: CollageEditor): List<Int> {
        val view = cell as View
        // Samples every third pixel from 4 px inside the cell's bounds, keeps those inside its
        // region, and reads each at the same spot in the render.
        return (4 until view.width - 4 step 3).flatMap { x -> (4 until view.height - 4 step 3).map { y -> x to y } }
            .filter { (x, y) -> cell.region.contains(x, y) }.map { (x, y) -> shot.getPixel(view.left + x, view.top + y) }
    }

    @Test
    fun aFlippedPhotoStillCoversItsCellWhenTheGapChanges() {
        threePhotos()
        openFromHome()
        val first = cells()[0]
        user.tap(first as View)
        user.tap(activity.findViewById(R.id.collage_flip_horizontal))
        // Every sampled pixel of the flipped red photo is red, so the flip left no uncovered
        // strip.
        assertTrue(cellPixels(render(), first).all { it == Color.RED })
        val gap = activity.findViewById<CustomNumSeekBar>(R.id.collage_border_seekbar)
        val before = gap.progress
        // A tap at 60 percent of the gap bar raises the gap by more than 30.
        user.tap(gap, gap.width * 0.6f, gap.height / 2f)
        assertTrue(gap.progress > before + 30)
        // After the gap grows, the flipped photo still fills the cell.
        assertTrue(cellPixels(render(), first).all { it == Color.RED })
    }

    @Test
    fun aGifCellShowsEachFrameInTurnOnEveryLoop() {
        // three frames of 200 ms: cyan, magenta, yellow
        val palette = byteArrayOf(0, -1, -1, -1, 0, -1, -1, -1, 0, 0, 0, 0)
        val frame = { index: Int -> byteArrayOf(0x21, 0xF9.toByte(), 4, 0, 20, 0, 0, 0, 0x2C, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, (0x44 or (index shl 3)).toByte(), 1, 0) }
        File(user.media.root(), "Camera/loop.gif").apply { parentFile!!.mkdirs() }
            .writeBytes("GIF89a".toByteArray() + byteArrayOf(1, 0, 1, 0, 0x81.toByte(), 0, 0) + palette + frame(0) + frame(1) + frame(2) + byteArrayOf(0x3B))
        openFromHome()
        val cell = cells().single() as View
        // The first sample, at 100 ms, falls inside frame one. Each later 200 ms step moves one
        // frame, so eight samples read cyan, magenta, yellow twice, then cyan and magenta.
        val seen = (0 until 8).map {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(if (it == 0) 100 else 200))
            render().getPixel(cell.left + cell.width / 2, cell.top + cell.height / 2)
        }
        val loop = listOf(Color.CYAN, Color.MAGENTA, Color.YELLOW)
        assertEquals(loop + loop + loop.take(2), seen)
    }

    /** Stands in for the GL thread of [view]: it answers the frame capture with the frame GPUImage allocated, since no GPU draws here. */
    private fun glThreadAnswersTheCapture(view: GPUImageView) = Thread {
        // The renderer's runOnDrawEnd queue, read by reflection through the GPUImage object, is
        // where the capture request waits.
        @Suppress("UNCHECKED_CAST") val queue = view.gpuImage.privateField("renderer")!!.privateField("runOnDrawEnd") as java.util.Queue<Runnable>
        while (true) {
            // The capture is the queued runnable that has a Semaphore field. The queue is searched
            // under its own lock.
            val capture = synchronized(queue) { queue.firstOrNull { task -> task.javaClass.declaredFields.any { it.type == java.util.concurrent.Semaphore::class.java } } }
            // Polls every 5 ms until the capture is queued.
            if (capture == null) { Thread.sleep(5); continue }
            (capture.javaClass.declaredFields.first { it.type == java.util.concurrent.Semaphore::class.java }.apply { isAccessible = true }
                .get(capture) as java.util.concurrent.Semaphore).release()
            // Releasing that semaphore once lets the waiting capture carry on, and the thread then
            // ends.
            return@Thread
        }
    }.apply { isDaemon = true; start() }

    @Test
    fun saveTakesTheFilteredFrameOfACellIntoTheCollage() {
        glDevice()
        System.setProperty("syneno.media.dir", Environment.getExternalStorageDirectory().path)
        threePhotos()
        openFromHome()
        val first = cells()[0] as android.view.ViewGroup
        user.tap(first)
        user.tap(activity.findViewById(R.id.collage_filter))
        // The first row of the picker is the brightness filter, as the next check shows.
        user.tap((user.shownDialogs().single() as androidx.appcompat.app.AlertDialog).listView.getChildAt(0))
        val preview = first.getChildAt(0) as GPUImageView
        assertTrue(preview.filter is GPUImageBrightnessFilter)
        // Started before the save tap, so that it is already polling when the capture is queued.
        glThreadAnswersTheCapture(preview)
        user.tap(activity.findViewById(R.id.collage_save))
        until { activity.isFinishing }
        // the cell holds the frame its GPU view gave (blank here) in place of the unfiltered photo
        val saved = BitmapFactory.decodeFile(StoreManager.getInstance().getStorageDir().listFiles()!!.single().path)
        // Saved pixels scale from the frame by the saved width over the frame width, and each
        // cell's centre is sampled at that scale.
        val scale = saved.width / frame().width.toFloat()
        val at = { view: View -> saved.getPixel(((view.left + view.width / 2) * scale).toInt(), ((view.top + view.height / 2) * scale).toInt()) }
        assertEquals(Color.WHITE, at(first))
        // The second cell has no filter and keeps its green photo.
        assertTrue(Color.green(at(cells()[1] as View)) > 240)
    }

    /** On a screen wide enough for the whole adjustment menu. */
    @Test
    @Config(qualifiers = "w800dp")
    fun shadowAndHighlightStartNeutralAndEachMovesItsOwnSetting() {
        glDevice()
        threePhotos()
        openFromHome()
        val first = cells()[0] as android.view.ViewGroup
        user.tap(first)
        user.tap(activity.findViewById(R.id.collage_adjust))
        val items = activity.findViewById<LinearLayout>(R.id.collage_adjust_items)
        val seekBar = activity.findViewById<SeekBar>(R.id.collage_adjust_seekbar)
        // Taps the menu entry with that label and returns the last filter of the first cell's
        // group, a highlight-shadow filter.
        fun pick(label: Int): jp.co.cyberagent.android.gpuimage.filter.GPUImageHighlightShadowFilter {
            val entry = items.findAll<TextView>().single { it.text == activity.getString(label) }
            user.tap(entry)
            return ((first.getChildAt(0) as GPUImageView).filter as GPUImageFilterGroup).filters.last() as jp.co.cyberagent.android.gpuimage.filter.GPUImageHighlightShadowFilter
        }
        fun shadows(f: Any) = f.privateField("shadows") as Float
        fun highlights(f: Any) = f.privateField("highlights") as Float
        var filter = pick(R.string.collage_adjust_shadow)
        // Both settings start neutral: shadows at 0 and highlights at 1.
        assertEquals(listOf(0f, 1f), listOf(shadows(filter), highlights(filter)))
        // A tap at 90 percent of the seek bar moves only the picked setting: shadows rises above
        // 0.5 while highlights stays at 1.
        user.tap(seekBar, seekBar.width * 0.9f, seekBar.height / 2f)
        assertTrue(shadows(filter) > 0.5f)
        assertEquals(1f, highlights(filter))
        filter = pick(R.string.collage_adjust_hightlight)
        assertEquals(1f, highlights(filter))
        user.tap(seekBar, seekBar.width * 0.9f, seekBar.height / 2f)
        // Highlights at 90 percent drops below 0.5, while shadows stays at 0.
        assertTrue(highlights(filter) < 0.5f)
        assertEquals(0f, shadows(filter))
    }
}
