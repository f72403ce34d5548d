/*
 * Robolectric tests for the cutout editor, which drive CutoutEditActivity the way a user would. A
 * grey photo with a red square is written into a stub media store, the editor is opened on it, and
 * finger strokes are given in photo pixels and mapped to view coordinates through the view's
 * originMatrix. Each check reads the alpha of the rendered export at photo pixels. Because
 * billing, preferences and thumbnails are shared singletons, every test starts from an unpaid,
 * empty state and ends the same way. Saving, sharing and billing are checked through the
 * activities the editor starts.
 */
package com.syneno.function.cutout

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.os.Bundle
import android.os.Environment
import android.os.SystemClock
import android.provider.MediaStore
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.StoreClient
import com.syneno.PrefCache
import com.syneno.R
import com.syneno.bean.BitmapBean
import com.syneno.bean.ThumbnailBean
import com.syneno.billing.BillingActivity
import com.syneno.function.billing.BillingManager
import com.syneno.function.di.widget.EnlargeImageView
import com.syneno.function.gallery.ui.GalleryActivity
import com.syneno.function.gallery.utils.ThumbnailRepository
import com.syneno.function.share.ui.ShareActivity
import com.syneno.function.store.StoreManager
import com.syneno.privateField
import com.syneno.stats.SaveCounter
import com.syneno.stub.media.MediaStoreProvider
import com.syneno.app.BaseGalleryPage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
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
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CutoutEditTest {
    /**
     * The stub provider is registered under the real MediaStore authority, and its root()
     * directory is where the test photos are written.
     */
    private val media = Robolectric.setupContentProvider(MediaStoreProvider::class.java, MediaStore.AUTHORITY)
    private lateinit var controller: ActivityController<CutoutEditActivity>
    /**
     * Both getters are read again on every call, so they follow the newest controller when a test
     * opens the editor a second time.
     */
    private val activity get() = controller.get()
    private val view get() = activity.findViewById<CutoutEditView>(R.id.cutout_edit_view)

    @Before
    fun fresh() {
        PrefCache.clear()
        ThumbnailRepository.release()
        // The store is set to unpaid before checkPurchases runs, so the billing state is read
        // again from that unpaid store.
        StoreClient.setPaid(false)
        BillingManager.checkPurchases()
    }

    @After
    fun close() {
        // Only tests that opened the editor have a controller to tear down.
        if (::controller.isInitialized) controller.pause().stop().destroy()
        System.clearProperty("syneno.media.dir")
        StoreClient.setPaid(false)
        BillingManager.checkPurchases()
    }

    /** A 200×200 grey photo with a red square (70..130) in the media store. */
    private fun photo(): File {
        val file = File(media.root(), "subject.png").apply { parentFile!!.mkdirs() }
        val bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GRAY) }
        // The `until` ranges stop before 130, so the red pixels cover 70..129 on both axes: 60×60
        // in the middle of the 200×200 photo.
        for (x in 70 until 130) for (y in 70 until 130) bitmap.setPixel(x, y, Color.RED)
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }

    private fun open(intent: Intent) {
        controller = Robolectric.buildActivity(CutoutEditActivity::class.java, intent).setup()
        // Idling the main looper runs the work posted during setup before the test touches the
        // view.
        ShadowLooper.idleMainLooper()
    }

    private fun openPhoto() = open(Intent(Intent.ACTION_MAIN).putExtra("images", BitmapBean().apply { path = photo().path }))

    private fun until(check: () -> Boolean) {
        // There are up to 500 rounds with a 10 ms sleep each, so a check waits at least about five
        // seconds before the test fails.
        repeat(500) {
            ShadowLooper.idleMainLooper()
            if (check()) return
            Thread.sleep(10)
        }
        fail("timed out")
    }

    /** The view position of a photo pixel. */
    private fun onView(x: Float, y: Float): FloatArray =
        floatArrayOf(x, y).also { (view.privateField("originMatrix") as Matrix).mapPoints(it) }

    private fun touch(action: Int, p: FloatArray) {
        val now = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, p[0], p[1], 0))
    }

    /** One finger along the photo points. */
    private fun stroke(vararg points: Pair<Float, Float>) {
        // DOWN goes to the first point, a MOVE goes to every point including the first, and UP
        // goes to the last one.
        touch(MotionEvent.ACTION_DOWN, onView(points[0].first, points[0].second))
        points.forEach { (x, y) -> touch(MotionEvent.ACTION_MOVE, onView(x, y)) }
        touch(MotionEvent.ACTION_UP, onView(points.last().first, points.last().second))
        ShadowLooper.idleMainLooper()
    }

    /**
     * The trace runs round the red square with 30 px of margin, from 40 to 160 on each axis. It
     * ends five pixels short of its first point.
     */
    private fun outline() = stroke(40f to 40f, 160f to 40f, 160f to 160f, 40f to 160f, 40f to 45f)

    /** The alpha of the transparent export at a photo pixel. */
    private fun alphaAt(x: Float, y: Float): Int {
        val p = onView(x, y)
        // renderResult(3) is sampled at the mapped view pixel, so the result is in view space and
        // not photo space.
        return Color.alpha(view.renderResult(3).getPixel(p[0].toInt(), p[1].toInt()))
    }

    private fun next() {
        activity.findViewById<View>(R.id.rb_done).performClick()
        until { activity.findViewById<View>(R.id.loading_cover).visibility == View.GONE }
    }

    private fun menu(position: Int) {
        val list = activity.findViewById<RecyclerView>(R.id.rv_menu)
        // The list is measured and laid out by hand so that its items become child views;
        // findViewHolderForAdapterPosition only returns holders that are laid out.
        list.measure(1000, 200)
        list.layout(0, 0, 1000, 200)
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun cutoutPickInTheGalleryOpensTheEditorAndNoPictureCloses() {
        val photo = photo()
        val caller = Robolectric.buildActivity(Activity::class.java).setup().get()
        GalleryActivity.launchSelectForCutout(caller, "main", false, 10)
        val gallery = Robolectric.buildActivity(GalleryActivity::class.java, shadowOf(caller).nextStartedActivity).setup().get()
        // The pick goes through the first BaseGalleryPage fragment, the same as tapping its
        // thumbnail.
        gallery.supportFragmentManager.fragments.filterIsInstance<BaseGalleryPage>().first()
            .onThumbnailClicked(ThumbnailBean().apply { path = photo.path })
        val started = shadowOf(gallery).nextStartedActivity
        assertEquals(CutoutEditActivity::class.java.name, started.component!!.className)
        open(started)
        // The width of 200 shows that the editor loaded the picked photo itself.
        assertEquals(200, view.getOriginBitmap()!!.width)
        assertFalse(activity.isFinishing)
        controller.destroy()

        // With no "images" extra, the editor finishes right away.
        open(Intent(Intent.ACTION_MAIN))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun autoOutlineCutsTheSubjectManualKeepsTheTraceAndNoStrokeShowsTheTip() {
        openPhoto()
        // Pressing done before any stroke gives a toast with the outline tip, not a cut.
        activity.findViewById<View>(R.id.rb_done).performClick()
        assertEquals(activity.getString(R.string.cutout_outline_tip), ShadowToast.getTextOfLatestToast())

        outline()
        next()
        assertTrue(alphaAt(100f, 100f) > 200)   // the subject
        assertEquals(0, alphaAt(55f, 100f))     // background inside the outline
        assertEquals(0, alphaAt(10f, 10f))      // outside
        controller.pause().stop().destroy()

        openPhoto()
        // With switch_mode off, the cut keeps only the traced line. The default mode instead keeps
        // the red subject and drops the grey inside the outline.
        activity.findViewById<SwitchButton>(R.id.switch_mode).isChecked = false
        outline()
        next()
        assertTrue(alphaAt(100f, 40f) > 200)    // on the traced line
        assertEquals(0, alphaAt(100f, 100f))    // the inside is not taken
    }

    @Test
    fun aStrokeOverTwoEdgesIsClampedOnBoth() {
        openPhoto()
        // The points sit 3 px inside the 200 px photo near the bottom-right corner. Both the
        // stroke's right and bottom bounds are expected to equal the photo size.
        stroke(150f to 197f, 197f to 197f, 197f to 150f)
        val bean = (view.privateField("strokes") as List<*>).single() as PathBean
        assertEquals(200f, bean.right)
        assertEquals(200f, bean.bottom)
    }

    @Test
    fun brushAddsEraserRemovesAtTheSeekBarWidthWithMagnifierPanAndPreview() {
        openPhoto()
        activity.findViewById<SwitchButton>(R.id.switch_mode).isChecked = false
        outline()
        next()
        // Item 0 adds. A stroke at x 20..30 lies outside the outline, and afterwards its pixels
        // are opaque.
        menu(0)
        activity.findViewById<android.widget.SeekBar>(R.id.seekbar).progress = 10
        stroke(20f to 100f, 30f to 100f)
        val magnifier = activity.findViewById<EnlargeImageView>(R.id.imageZoom)
        assertEquals(View.INVISIBLE, magnifier.visibility)
        // The finger stays down here. The magnifier shows only while a stroke is moving and
        // follows the touch's view x, and after the earlier UP it is hidden.
        touch(MotionEvent.ACTION_DOWN, onView(180f, 100f))
        touch(MotionEvent.ACTION_MOVE, onView(185f, 100f))
        assertEquals(View.VISIBLE, magnifier.visibility)
        assertEquals(onView(185f, 100f)[0], magnifier.privateField("focusX"))
        touch(MotionEvent.ACTION_UP, onView(185f, 100f))
        assertTrue(alphaAt(25f, 100f) > 200)
        // Thickness is measured by counting opaque rows across a window around the stroke's y. The
        // window is 90..110 at progress 10 and 130..170 at progress 40, and the wider setting must
        // give more rows.
        val thin = (0..20).count { alphaAt(25f, 90f + it) > 0 }
        activity.findViewById<android.widget.SeekBar>(R.id.seekbar).progress = 40
        stroke(20f to 150f, 30f to 150f)
        assertTrue((0..40).count { alphaAt(25f, 130f + it) > 0 } > thin)

        menu(1)
        // Item 1 removes. A stroke over y 35..45 around the traced top line at x = 100 clears it.
        stroke(90f to 35f, 110f to 35f, 110f to 45f)
        assertEquals(0, alphaAt(100f, 40f))

        // two fingers pan the photo
        val before = onView(100f, 100f)
        val now = SystemClock.uptimeMillis()
        // The two pointers sit at x 100 and 200 and move down together by dy.
        fun two(action: Int, dy: Float) = MotionEvent.obtain(now, now, action, 2, intArrayOf(0, 1),
            arrayOf(MotionEvent.PointerCoords().apply { x = 100f; y = 100f + dy }, MotionEvent.PointerCoords().apply { x = 200f; y = 100f + dy }),
            0, 1f, 1f, 0, 0, 0, 0)
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100f, 100f, 0))
        // The second pointer's index, 1, is packed into the action by shifting it left by
        // ACTION_POINTER_INDEX_SHIFT.
        view.dispatchTouchEvent(two(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0f))
        // Six moves take both fingers down by 60 px in total. The photo centre must move down by
        // more than 20 px in view space.
        for (dy in 10..60 step 10) view.dispatchTouchEvent(two(MotionEvent.ACTION_MOVE, dy.toFloat()))
        assertTrue(onView(100f, 100f)[1] > before[1] + 20)

        // Two taps on item 2 switch the preview: after the first, isShowingOrigin is false, and
        // after the second it is true.
        menu(2)
        assertFalse(view.isShowingOrigin())
        menu(2)
        assertTrue(view.isShowingOrigin())
    }

    @Test
    fun replacePicksTheBackgroundAndResultModeDrawsTheEdge() {
        openPhoto()
        outline()
        next()
        // Once saving finishes, the view holds edge points for the result outline.
        activity.findViewById<View>(R.id.iv_save).performClick()
        until { activity.findViewById<View>(R.id.loading_cover).visibility == View.GONE }
        assertTrue((view.privateField("edgePoints") as List<*>).isNotEmpty())

        activity.findViewById<View>(R.id.iv_replace).performClick()
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(GalleryActivity::class.java.name, pick.intent.component!!.className)
        val background = File(media.root(), "bg.png")
        // The background is 10×10 solid blue.
        Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
            .compress(Bitmap.CompressFormat.PNG, 100, background.outputStream())
        // The picked picture comes back as a BitmapBean inside a Bundle, under "images" at both
        // levels.
        val bundle = Bundle().apply { putParcelable("images", BitmapBean().apply { path = background.path }) }
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().putExtra("images", bundle))
        val p = onView(10f, 10f)
        // Photo pixel (10, 10) lies outside the cut, so after the replace the default render shows
        // the blue background there.
        assertEquals(Color.BLUE, view.renderResult().getPixel(p[0].toInt(), p[1].toInt()))
    }

    @Test
    fun saveGoesToBillingUnpaidElseWritesCountsAndShares() {
        // The media directory is pointed at external storage for this test. The property is
        // cleared again in close().
        System.setProperty("syneno.media.dir", Environment.getExternalStorageDirectory().path)
        openPhoto()
        outline()
        next()
        val save = activity.findViewById<View>(R.id.iv_save)
        save.performClick()
        until { activity.findViewById<View>(R.id.loading_cover).visibility == View.GONE }
        // Unpaid, the second save click opens BillingActivity instead of writing a file.
        save.performClick()
        val billing = shadowOf(activity).nextStartedActivity
        assertEquals(BillingActivity::class.java.name, billing.component!!.className)

        StoreClient.setPaid(true)
        Robolectric.buildActivity(BillingActivity::class.java, billing).setup().get()
            .findViewById<View>(R.id.btn_buy_lifetime).performClick()
        // A pause and resume cycle runs on the editor after the purchase and before the paid save.
        controller.pause().resume()
        save.performClick()
        // The paid save runs in the background, so the test polls until an activity has been
        // started.
        until { shadowOf(activity).peekNextStartedActivity() != null }
        val share = shadowOf(activity).nextStartedActivity
        assertEquals(ShareActivity::class.java.name, share.component!!.className)
        // Exactly one PNG is written. Its corner pixel is fully transparent, the edit count goes
        // up to 1, and the media list includes the file.
        val saved = StoreManager.getInstance().getStorageDir().listFiles()!!.single()
        assertTrue(saved.name.endsWith(".png"))
        assertEquals(0, Color.alpha(android.graphics.BitmapFactory.decodeFile(saved.path).getPixel(0, 0)))
        assertEquals(1, SaveCounter.editCount)
        assertNotNull(ThumbnailRepository.loadMedia(true).find { it.path == saved.path })

        val shareScreen = Robolectric.buildActivity(ShareActivity::class.java, share).setup().get()
        shareScreen.findViewById<View>(R.id.share_send).performClick()
        // The send action wraps its real intent in EXTRA_INTENT. That intent's EXTRA_STREAM must
        // be the same URI the editor handed to ShareActivity.
        val send = shadowOf(shareScreen).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(share.data, send.getParcelableExtra(Intent.EXTRA_STREAM))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backAndCancelAskBeforeLeavingAndTheGuideOpensAndCloses() {
        openPhoto()
        activity.findViewById<View>(R.id.iv_guide).performClick()
        // The guide panel is the parent of its cancel button.
        val guide = activity.findViewById<View>(R.id.guide_cancel).parent as View
        assertEquals(View.VISIBLE, guide.visibility)
        activity.findViewById<View>(R.id.guide_cancel).performClick()
        assertEquals(View.GONE, guide.visibility)

        activity.findViewById<View>(R.id.rb_cancel).performClick()
        val dialog = activity.privateField("exitDialog") as androidx.appcompat.app.AlertDialog
        assertTrue(dialog.isShowing)
        dialog.dismiss()
        // After the dialog is dismissed, the back key brings it up again.
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        assertTrue(dialog.isShowing)
        dialog.window!!.findViewById<View>(R.id.btn_ok).performClick()
        assertTrue(activity.isFinishing)
        // The storage directory stays empty, which shows that confirming the exit saves nothing.
        assertTrue(StoreManager.getInstance().getStorageDir().listFiles().isNullOrEmpty())
    }
}
