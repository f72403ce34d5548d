/*
 * Exercises the editor that places stickers, GIFs, images and text over a photo. The editor is
 * opened either by an intent on a generated solid PNG or by taps from home through the gallery.
 * Most touches bypass view dispatch and go straight to the MediaContainerView layer's
 * onTouchEvent, so coordinates are given in the layer's own space. The selected item is always
 * read as the last bean in the layer. GIF files are built byte by byte in a folder named by the
 * syneno.gif.dir property, which setUp sets before any editor opens and tearDown clears along with
 * the media folder property.
 */
package com.syneno.function.edit.ui

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.pm.ConfigurationInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.RectF
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import com.android.absbase.utils.PrefHelper
import com.facebook.cache.common.SimpleCacheKey
import com.facebook.imagepipeline.core.ImagePipelineFactory
import com.syneno.PrefCache
import com.syneno.R
import com.syneno.User
import com.syneno.findAll
import com.syneno.privateField
import com.syneno.function.gif.grid.GifAdapter
import com.syneno.bean.BitmapBean
import com.syneno.bean.EditEmojiBean
import com.syneno.bean.ImageEditItem
import com.syneno.function.edit.EditBean
import com.syneno.function.edit.TextBean
import com.syneno.stub.media.MediaStoreProvider
import jp.co.cyberagent.android.gpuimage.GPUImageView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * Native graphics mode makes bitmap pixels, colour filters and drawing real, which the pixel and
 * colour assertions need.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PlaceSignsActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val user = User()
    private val gifDir = File(app.cacheDir, "gifs")
    /**
     * Nullable because tests that go through openFromHome never build a controller.
     */
    private var controller: ActivityController<PlaceSignsActivity>? = null
    /**
     * Assigned by either open() or openFromHome, and used by click, bean and the touch helpers.
     */
    private lateinit var activity: PlaceSignsActivity
    private lateinit var layer: MediaContainerView

    @Before
    fun setUp() {
        PrefCache.clear()
        // The device's OpenGL ES 2 for GPUImage (User gives Fresco's loader its native library folder).
        val am = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        shadowOf(am).setDeviceConfigurationInfo(ConfigurationInfo().apply { reqGlEsVersion = 0x20000 })
        gifDir.mkdirs()
        // Set before any editor opens, because the GIF panel lists GIFs from this folder.
        System.setProperty("syneno.gif.dir", gifDir.path)
    }

    @After
    fun tearDown() {
        // Safe calls, since the controller stays null when the editor was reached by taps.
        controller?.pause()?.stop()?.destroy()
        user.close()
        System.clearProperty("syneno.gif.dir")
        System.clearProperty("syneno.media.dir")
    }

    /**
     * A w x h PNG in one colour. The 400x300 default matches the widths the tests assert on.
     */
    private fun solid(name: String, color: Int, w: Int = 400, h: Int = 300) = File(app.cacheDir, name).apply {
        outputStream().use { Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** A GIF of 1x1 frames (palette red, blue) on a w x h screen; each frame lasts 100 ms. */
    private fun gif(name: String, w: Int = 1, h: Int = 1, vararg indexes: Int = intArrayOf(0, 1)) = File(gifDir, name).apply {
        val out = java.io.ByteArrayOutputStream()
        out.write("GIF89a".toByteArray())
        // Width and height are each written as two bytes, low byte first, so sizes above 255, such
        // as 1100 and 3300, fit.
        out.write(byteArrayOf(w.toByte(), (w shr 8).toByte(), h.toByte(), (h shr 8).toByte(), 0x80.toByte(), 0, 0))
        out.write(byteArrayOf(0xFF.toByte(), 0, 0, 0, 0, 0xFF.toByte()))
        // One frame per entry in indexes. An entry of 0 picks one pixel byte and any other value
        // picks the other, so intArrayOf(1, 0) stores the same two frames in reverse order.
        for (i in indexes) {
            out.write(byteArrayOf(0x21, 0xF9.toByte(), 4, 0, 10, 0, 0, 0))
            out.write(byteArrayOf(0x2C, 0, 0, 0, 0, 1, 0, 1, 0, 0))
            out.write(byteArrayOf(2, 2, if (i == 0) 0x44 else 0x4C, 1, 0))
        }
        out.write(0x3B)
        // writeBytes replaces any earlier file of the same name.
        writeBytes(out.toByteArray())
    }

    /**
     * Idles after setup so layout posted by the activity runs before the layer is looked up.
     */
    private fun open(photo: File = solid("photo.png", Color.BLUE)) {
        controller = Robolectric.buildActivity(PlaceSignsActivity::class.java,
            Intent(app, PlaceSignsActivity::class.java).putExtra(PlaceSignsActivity.EXTRA_PATH, photo.path)).setup()
        activity = controller!!.get()
        idle()
        layer = activity.findViewById(R.id.media_container)
    }

    /**
     * Advances the main looper's clock by ms and runs whatever falls due; 0 runs only what is
     * already due.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun click(id: Int) {
        activity.findViewById<View>(id).performClick()
        idle()
    }

    /** A one-finger event at a screen point, given to the layer as the window would (view-local x, y). */
    private fun touch(action: Int, x: Float, y: Float, viewOffset: Float = 0f) {
        // Every event gets downTime 0 and the current uptime.
        val e = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0)
        // Shifts both axes by the same offset; with the default 0 the point is passed as given.
        e.offsetLocation(-viewOffset, -viewOffset)
        // Calling onTouchEvent directly skips parents' interception and the layer's own dispatch.
        layer.onTouchEvent(e)
    }

    /**
     * Takes flat x, y pairs and must get an even count. The first pair is DOWN, each later pair
     * MOVE, and the last pair is repeated as UP, so one pair is a tap. It idles at the end so
     * posted work runs.
     */
    private fun drag(vararg points: Float) {
        touch(MotionEvent.ACTION_DOWN, points[0], points[1])
        for (i in 2 until points.size step 2) touch(MotionEvent.ACTION_MOVE, points[i], points[i + 1])
        touch(MotionEvent.ACTION_UP, points[points.size - 2], points[points.size - 1])
        idle()
    }

    /**
     * Two pointers with ids 0 and 1. For POINTER_DOWN and POINTER_UP the caller shifts pointer
     * index 1 into the action.
     */
    private fun pinch(action: Int, x0: Float, y0: Float, x1: Float, y1: Float) {
        val props = Array(2) { MotionEvent.PointerProperties().apply { id = it } }
        val coords = arrayOf(MotionEvent.PointerCoords().apply { x = x0; y = y0 }, MotionEvent.PointerCoords().apply { x = x1; y = y1 })
        layer.onTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 2, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0))
    }

    /**
     * The last of the layer's beans, which the tests treat as the item just added or selected.
     */
    private val bean: EditBean get() = layer.beans.last

    @Test
    fun openShowsThePhotoUnderTheStickerLayer() {
        open()
        val shown = activity.findViewById<android.widget.ImageView>(R.id.iv_photo).drawable as android.graphics.drawable.BitmapDrawable
        assertEquals(400, shown.bitmap.width)
        // The layer's bounds are the photo as shown: 400x300 fit into the 320 px wide view.
        assertEquals(320f, layer.boundRect.width(), 0.5f)
        // The scale is 320 / 400 = 0.8, so the height is 300 x 0.8 = 240.
        assertEquals(240f, layer.boundRect.height(), 0.5f)
    }

    /**
     * One emoji goes through every gesture in turn, each step starting from the rect the previous
     * one left.
     */
    @Test
    fun stickersAreSelectedMovedTurnedStretchedAndDeleted() {
        open()
        click(R.id.btn_emoji)
        val start = bean.cropRect
        assertEquals(1, bean.type)
        // The emoji is a third of the photo's height, centred: (120, 167.5) - (200, 247.5).
        assertEquals(80f, start.width(), 0.5f)
        // (160, 207) is about the emoji's centre; moving 30 px right shifts its left edge by 30.
        drag(160f, 207f, 190f, 207f)
        assertEquals(start.left + 30, bean.cropRect.left, 0.5f)
        // Dropped straight below the photo, it springs back to where the drag began.
        drag(190f, 207f, 190f, 400f, 190f, 600f)
        // 300 ms lets the spring-back finish before the rect is read.
        idle(300)
        assertEquals(start.left + 30, bean.cropRect.left, 0.5f)
        assertEquals(start.top, bean.cropRect.top, 0.5f)
        // The right edge handle stretches.
        val right = bean.cropRect.right
        drag(right, bean.cropRect.centerY(), right + 30, bean.cropRect.centerY())
        assertEquals(110f, bean.cropRect.width(), 0.5f)
        // The corner handle: from (+55, +40) to (+82.5, +60) of the centre scales by 1.5, no turn.
        val c = RectF(bean.cropRect)
        drag(c.right, c.bottom, c.centerX() + 82.5f, c.centerY() + 60f)
        // 110 x 1.5 = 165.
        assertEquals(165f, bean.cropRect.width(), 0.5f)
        // Two fingers 50 px apart turn a quarter and go 100 px apart: twice the size, turned 90°.
        val w = bean.cropRect.width()
        val x = bean.cropRect.centerX()
        val y = bean.cropRect.centerY()
        touch(MotionEvent.ACTION_DOWN, x, y)
        pinch(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y, x + 50, y)
        pinch(MotionEvent.ACTION_MOVE, x, y, x, y - 100)
        pinch(MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y, x, y - 100)
        assertEquals(2 * w, bean.cropRect.width(), 0.5f)
        assertEquals(90f, Math.abs(bean.rotation), 0.5f)
        // A tap on the (turned) top-left corner handle deletes it.
        val corner = floatArrayOf(bean.cropRect.left, bean.cropRect.top)
        // The handle turns with the sticker, so the unturned corner is rotated about the centre by
        // bean.rotation to find where it appears on screen.
        android.graphics.Matrix().apply { setRotate(bean.rotation, bean.cropRect.centerX(), bean.cropRect.centerY()) }.mapPoints(corner)
        drag(corner[0], corner[1])
        assertTrue(layer.beans.isEmpty())
    }

    @Test
    fun thePaintHandleOpensPaintModeWithUndoAndRedo() {
        open()
        click(R.id.btn_emoji)
        val emoji = bean as EditEmojiBean
        // A tap on the emoji's bottom-left corner is the paint handle.
        drag(emoji.cropRect.left, emoji.cropRect.bottom)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.paint_bar).visibility)
        // the bar shrinks the photo, and the emoji with it
        val r = emoji.cropRect
        // The stroke runs 10 px inside each edge, through the middle row.
        drag(r.left + 10, r.centerY(), r.right - 10, r.centerY())
        // The stroke crosses the picture's middle: (64, 64) of the 128 px emoji.
        fun middle() = emoji.bitmap.getPixel(64, 64)
        assertEquals(Color.WHITE, middle())
        // Undo must bring back the emoji's own middle pixel, and redo must paint it white again;
        // Done must close the bar and keep the stroke.
        click(R.id.btn_undo)
        assertTrue(middle() != Color.WHITE)
        click(R.id.btn_redo)
        assertEquals(Color.WHITE, middle())
        click(R.id.btn_paint_done)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.paint_bar).visibility)
        assertEquals(Color.WHITE, middle())
    }

    /**
     * Three local GIFs, where dog.gif holds its frames in reverse order. "zebra" finds nothing and
     * "cat" finds two items, and only the searches that found something are stored. The first
     * result, once cached, becomes a two-frame sticker whose bitmap changes after its 100 ms frame
     * time. Its file name without extension is then stored as a recent id.
     */
    @Test
    fun theGifPanelShowsTrendingSearchesSavesTagsAndAddsAPickedGif() {
        gif("cat_dance.gif")
        gif("dog.gif", indexes = intArrayOf(1, 0))
        gif("smile_sticker.gif")
        open()
        click(R.id.btn_gif)
        val results = activity.findViewById<RecyclerView>(R.id.content_recycle)
        val tags = activity.findViewById<RecyclerView>(R.id.tag_recycle_view)
        // Trending GIFs from the first result on, and the copyright item after them.
        assertEquals(3, results.adapter!!.itemCount)
        assertEquals(4, tags.adapter!!.itemCount)
        val search = activity.findViewById<EditText>(R.id.et_Search)
        fun find(term: String) {
            search.setText(term)
            search.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
            idle()
        }
        find("zebra")
        find("cat")
        assertEquals(2, results.adapter!!.itemCount)
        find("dog")
        // Terms that found something are saved newest first; the one that found nothing is not.
        assertEquals("[\"dog\",\"cat\"]", PrefHelper.default.getString("search_tags", null))
        // A saved term's tag searches it again.
        (activity.findViewById<com.syneno.function.gif.GifBottomView>(R.id.gif_panel)).refreshTags()
        // The tag at position 5 must repeat a saved search; its count of 2 matches the "cat"
        // search above.
        idle()
        tags.findViewHolderForAdapterPosition(5)!!.itemView.performClick()
        idle()
        assertEquals(2, results.adapter!!.itemCount)
        // The tapped GIF is the one at that place, once Fresco has fetched it from the media server
        // into its disk cache (Fresco's natives cannot run here, so the test fetches it for it).
        val url = (GifAdapter::class.java.getDeclaredField("urls").apply { isAccessible = true }.get(results.adapter) as Map<*, *>)[0] as String
        // Fetches that address and stores its bytes in the pipeline's main disk cache under
        // SimpleCacheKey(url), so the click finds the GIF already cached.
        ImagePipelineFactory.getInstance().mainFileCache.insert(SimpleCacheKey(url)) { java.net.URL(url).openStream().use { s -> s.copyTo(it) } }
        results.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.gif_view).performClick()
        val sticker = bean as ImageEditItem
        // idle(150) passes the 100 ms frame time, so the sticker must then show a different bitmap
        // object.
        assertEquals(2, sticker.frameCount)
        val first = sticker.bitmap
        idle(150)
        assertNotSame(first, sticker.bitmap)
        assertEquals("[\"cat_dance\"]", PrefHelper.default.getString("recently_ids", null))
        // A tap on a GIF as another search's results come in, before the list shows them, is dropped.
        search.setText("dog")
        idle()
        val item = results.getChildAt(0).findViewById<View>(R.id.gif_view)
        val at = IntArray(2).also { item.getLocationInWindow(it) }
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        // The DOWN and UP go through the activity at the first item's window position, before idle
        // lets the new results replace the list; the layer must keep its single sticker.
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) activity.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, at[0] + 5f, at[1] + 5f, 0))
        idle()
        assertEquals(1, layer.beans.size)
    }

    /** Home → Edit → the gallery → the photo → Next, all by touch. */
    private fun openFromHome(): PlaceSignsActivity {
        // A 400x300 blue photo, the size shownPhoto assumes.
        user.photo("photo", 400, 300) { _, _ -> Color.BLUE }
        val home = user.home()
        user.tap(home.findViewById(R.id.btn_fun_edit))
        val gallery = user.next(home)
        user.until { user.thumbnails(gallery).isNotEmpty() }
        // the newest photo comes first
        user.tap(user.thumbnails(gallery).first())
        // Next takes the selected photo into the editor.
        user.tap(gallery.findViewById(R.id.select_next))
        // Stored in the fields so bean, the layer and later taps work on this editor.
        activity = user.next(gallery) as PlaceSignsActivity
        layer = activity.findViewById(R.id.media_container)
        return activity
    }

    /** The photo's rect on the screen as the photo view shows it. */
    private fun shownPhoto(): RectF {
        // The 400 by 300 below is the openFromHome photo's size. The rect is mapped through the
        // view's imageMatrix and then moved by the view's screen position, giving screen
        // coordinates like the layer's boundRect.
        val view = activity.findViewById<android.widget.ImageView>(R.id.iv_photo)
        val shown = RectF(0f, 0f, 400f, 300f).also { view.imageMatrix.mapRect(it) }
        val at = IntArray(2).also { view.getLocationOnScreen(it) }
        shown.offset(at[0].toFloat(), at[1].toFloat())
        return shown
    }

    /**
     * Points the media folder at Pictures, so saves land in Pictures/Syneno. The red photo is
     * dated a minute back so the blue one is newest and picked first. The red one is then item 1
     * in the image picker. The saved file must keep the photo's 400 px width with red in the
     * middle and blue near the corner. It must also be in MediaStore under its display name.
     */
    @Test
    fun anImagePickedInTheGalleryIsAStickerThatSaveDrawsAtThePhotosScale() {
        val pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        System.setProperty("syneno.media.dir", pictures.path)
        user.photo("red", 100, 100) { _, _ -> Color.RED }.setLastModified(System.currentTimeMillis() - 60_000)
        openFromHome()
        user.tap(activity.findViewById(R.id.btn_image))
        val gallery = user.next(activity)
        user.until { user.thumbnails(gallery).size == 2 }
        user.tap(user.thumbnails(gallery)[1])
        assertTrue(gallery.isFinishing)
        // The gallery has already finished; returnResult hands its result to the editor, which
        // must add a type 6 sticker.
        user.returnResult(activity, gallery)
        assertEquals(6, bean.type)
        user.tap(activity.findViewById(R.id.btn_save))
        val saved = File(pictures, "Syneno").listFiles()!!.single()
        val image = BitmapFactory.decodeFile(saved.path)
        assertEquals(400, image.width)
        // The sticker sits in the middle of the photo, a quarter of its height each side.
        val middle = image.getPixel(200, 150)
        // Red above 200 and blue below 60 at (200, 150) show the sticker drew there at the photo's
        // scale; (20, 20) stays the photo's blue.
        assertTrue(Color.red(middle) > 200 && Color.blue(middle) < 60)
        assertTrue(Color.blue(image.getPixel(20, 20)) > 200)
        app.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, "_display_name = ?", arrayOf(saved.name), null)!!.use {
            assertEquals(1, it.count)
        }
    }

    /**
     * In text mode, a tap at (100, 150) on the photo must centre a text there in screen
     * coordinates. A drag must move it to x 130. Done on the input must set its content.
     */
    @Test
    fun withTextOnATapOnThePhotoPlacesATextThatIsMovedAndEdited() {
        openFromHome()
        user.tap(activity.findViewById(R.id.btn_text))
        val photo = activity.findViewById<View>(R.id.iv_photo)
        user.tap(photo, 100f, 150f)
        val text = bean as TextBean
        val at = IntArray(2).also { photo.getLocationOnScreen(it) }
        assertEquals(at[0] + 100f, text.cropRect.centerX(), 0.5f)
        assertEquals(at[1] + 150f, text.cropRect.centerY(), 0.5f)
        user.drag(photo, 100f to 150f, 115f to 150f, 130f to 150f)
        assertEquals(at[0] + 130f, text.cropRect.centerX(), 0.5f)
        val input = activity.findViewById<EditText>(R.id.et_text)
        input.setText("Hello")
        input.onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertEquals("Hello", text.content)
    }

    /**
     * The layer's bounds must equal the photo as shown, both before and while the GIF panel
     * shrinks it. The emoji keeps the photo's centre and a third of its height. A filter chosen
     * while the list is open must be previewed over the full-size photo once the list closes.
     */
    @Test
    fun theLayerAndTheFilterPreviewFollowThePhotoWhileAPanelShrinksIt() {
        openFromHome()
        user.tap(activity.findViewById(R.id.btn_emoji))
        val emoji = bean
        val before = shownPhoto()
        assertEquals(before, layer.boundRect)
        // the GIF panel shrinks the photo; the emoji keeps its place on it
        user.tap(activity.findViewById(R.id.btn_gif))
        // Read after the GIF panel opens, so this is the shrunk photo.
        val small = shownPhoto()
        assertTrue(small.width() < before.width())
        assertEquals(small, layer.boundRect)
        assertEquals(small.centerX(), emoji.cropRect.centerX(), 0.5f)
        assertEquals(small.centerY(), emoji.cropRect.centerY(), 0.5f)
        assertEquals(small.height() / 3, emoji.cropRect.height(), 0.5f)
        user.tap(activity.findViewById(R.id.btn_gif))
        // a filter chosen while its list shrinks the photo is previewed where the photo is after it closes
        user.tap(activity.findViewById(R.id.btn_filter))
        // Item 1's default select view picks a filter, and a second tap on the filter button
        // closes the list.
        val list = activity.findViewById<RecyclerView>(R.id.filter_list)
        user.tap(list.findViewHolderForAdapterPosition(1)!!.itemView.findViewById(R.id.rl_filter_select_default))
        user.tap(activity.findViewById(R.id.btn_filter))
        assertEquals(before, layer.boundRect)
        val preview = activity.findViewById<FrameLayout>(R.id.edit_area).findAll<GPUImageView>().single()
        val at = IntArray(2).also { preview.getLocationOnScreen(it) }
        // Left and top as whole pixels, plus the width, must line up with the full photo.
        assertEquals(listOf(before.left.toInt(), before.top.toInt(), before.width().toInt()), listOf(at[0], at[1], preview.width))
    }

    /**
     * Filter item 1 must be a lookup filter. Save hands the photo to the GL thread and waits.
     * Running it on a daemon thread that is still alive after 2 s, with the renderer's private
     * runOnDraw queue grown, shows the job was queued.
     */
    @Test
    fun saveTakesThePhotoThroughTheChosenFilter() {
        openFromHome()
        user.tap(activity.findViewById(R.id.btn_filter))
        val list = activity.findViewById<RecyclerView>(R.id.filter_list)
        user.tap(list.findViewHolderForAdapterPosition(1)!!.itemView.findViewById(R.id.rl_filter_select_default))
        val preview = activity.findViewById<FrameLayout>(R.id.edit_area).findAll<GPUImageView>().single()
        assertTrue(preview.filter is jp.co.cyberagent.android.gpuimage.filter.GPUImageLookupFilter)
        // Save renders the photo through the filter on the GPU: it waits for the GL thread, which never answers here.
        @Suppress("UNCHECKED_CAST") val glQueue = preview.gpuImage.privateField("renderer")!!.privateField("runOnDraw") as java.util.Queue<Runnable>
        val before = glQueue.size
        // Daemon, so the blocked save thread cannot keep the JVM alive after the test.
        val save = Thread { activity.findViewById<View>(R.id.btn_save).performClick() }.apply { isDaemon = true; start(); join(2000) }
        assertTrue(save.isAlive)
        assertTrue(glQueue.size > before)
    }

    /**
     * The layer is drawn into a bitmap. Each handle's centre is moved from screen to layer
     * coordinates by subtracting the layer's screen position. The four pixels must all differ, and
     * the message lists them.
     */
    @Test
    fun theStickerHandlesShowInColoursOfTheirOwn() {
        openFromHome()
        user.tap(activity.findViewById(R.id.btn_emoji))
        val picture = Bitmap.createBitmap(layer.width, layer.height, Bitmap.Config.ARGB_8888)
        layer.draw(android.graphics.Canvas(picture))
        val at = IntArray(2).also { layer.getLocationOnScreen(it) }
        val handles = listOf(bean.topLeftHandle, bean.bottomRightHandle, bean.leftMiddleHandle, bean.topMiddleHandle)
        val colours = handles.map { picture.getPixel(it.centerX().toInt() - at[0], it.centerY().toInt() - at[1]) }
        assertEquals(colours.toString(), 4, colours.toSet().size)
    }

    /**
     * Checks several separate rules on one opened editor.
     */
    @Test
    fun rulesTheJobsRestOn() {
        open()
        // A tall GIF is capped on its longer side (half the editors' size): 1100x3300 gives 341x1024.
        val tall = ImageEditItem(layer.boundRect, gif("tall.gif", 1100, 3300, 0).path)
        // The longer side is capped at 1024, so 1100 x 1024 / 3300 = 341.3 gives 341.
        assertEquals(1024, tall.imageHeight)
        tall.release()
        // The hue turns about the grey axis: red turned 180° keeps green and blue, not black.
        click(R.id.btn_emoji)
        // Full alpha is set first, so only the hue adjustment shapes the matrix.
        val emoji = bean as EditEmojiBean
        emoji.setAlpha(1f)
        emoji.colorAdjust().hue = 180f
        val m = android.graphics.ColorMatrix()
        layer.buildColorFilter(emoji).getColorMatrix(m)
        // ColorMatrix rows are five values each, so entries 5 and 10 are the red input's share in
        // green and blue; both must exceed 0.3.
        assertTrue(m.array[5] > 0.3f && m.array[10] > 0.3f)
        // A press on a text's (undrawn) setting corner does not linger into the next tap on an emoji.
        layer.addTextBean(TextBean("T", 60f, 120f, Color.WHITE))
        // A tap on the text's bottom-left corner comes first, then a tap on a new emoji's centre;
        // the paint bar must stay hidden.
        val t = bean.cropRect
        drag(t.left, t.bottom)
        layer.addEmojiBean(com.syneno.bean.EmojiBean(null, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)))
        drag(bean.cropRect.centerX(), bean.cropRect.centerY())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.paint_bar).visibility)
        // The filter cover shows the panel of the mode it is given.
        val cover = FilterCoverView(activity)
        // Mode 1 must show the download panel, and mode 2 the progress bar with the default panel
        // gone.
        cover.mode = 1
        assertEquals(View.VISIBLE, cover.findViewById<View>(R.id.rl_filter_select_download).visibility)
        cover.mode = 2
        assertEquals(View.VISIBLE, cover.findViewById<View>(R.id.rl_filter_select_progress_bar).visibility)
        assertEquals(View.GONE, cover.findViewById<View>(R.id.rl_filter_select_default).visibility)
    }
}
