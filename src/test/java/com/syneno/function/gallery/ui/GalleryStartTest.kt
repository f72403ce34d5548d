/*
 * Drives the gallery screen under Robolectric with native graphics, starting it the way a caller
 * would: a static launcher fires from a plain caller activity, and the gallery is then built from
 * the intent that launcher sent. The first tests keep the gallery's ActivityController and call
 * its methods or click its views directly. The later tests go through User from the home screen
 * and check real pixels on the screen. Pages load on background threads, so every check of loaded
 * content runs inside until, which idles the main looper between polls. Media are real files
 * written under the media store's root and dated by their modification time, and the preference
 * and thumbnail caches are cleared before each test.
 */
package com.syneno.function.gallery.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import com.android.absbase.utils.PrefHelper
import com.syneno.PrefCache
import com.syneno.R
import com.syneno.User
import com.syneno.findAll
import com.syneno.privateField
import com.syneno.bean.BitmapBean
import com.syneno.bean.ThumbnailBean
import com.syneno.function.collage.ui.CollageActivity
import com.syneno.function.edit.ui.PlaceSignsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.annotation.GraphicsMode
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowSystemClock
import org.junit.Assert.assertFalse
import org.junit.Assert.fail
import android.content.ContentValues
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.provider.MediaStore
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.syneno.app.AppSettings
import com.syneno.app.BaseGalleryPage
import com.syneno.bean.DateBean
import com.syneno.function.gallery.common.GalleryRowItem
import com.syneno.function.gallery.utils.ThumbnailRepository
import com.syneno.function.gallery.utils.VaultHelper
import com.syneno.stub.media.MediaStoreProvider
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GalleryStartTest {
    /** PrefHelper keeps SharedPreferences of this test's application; the next test has another. */
    @Before
    fun freshPrefs() {
        // Both caches are reached without an instance, so their state outlives a single test;
        // clearing them first keeps the previous test's cached values and thumbnails out of this
        // one.
        PrefCache.clear()
        ThumbnailRepository.release()
    }

    /**
     * A bare platform Activity, created and resumed, used only as the context the launchers run
     * from; its shadow records the intent they start, which launch then reads.
     */
    private val caller = Robolectric.buildActivity(Activity::class.java).setup().get()
    /** Drives the app from its home screen; it registers the phone's media store as the start does. */
    private val user = User()
    /**
     * file writes its photos and videos below this root, and these are the files the gallery's
     * pages are expected to list.
     */
    private val media = user.media
    /**
     * Set by each launch and kept so mediaChangesReloadTheTabs can pause and resume the same
     * gallery; being lateinit, reading it before any launch throws.
     */
    private lateinit var controller: ActivityController<GalleryActivity>

    /** Runs a launcher from another screen and starts the gallery with the intent it sent. */
    private fun launch(launcher: (Activity) -> Unit): GalleryActivity {
        launcher(caller)
        // The launcher only requests the start; Robolectric records the intent on the caller's
        // shadow instead of creating the activity, so the test builds it from there.
        val intent = shadowOf(caller).nextStartedActivity
        // Fails at once if a launcher opened some screen other than the gallery.
        assertEquals(GalleryActivity::class.java.name, intent.component!!.className)
        // setup drives the activity through create, start, resume and visible, so its fragments
        // and views exist when this returns.
        controller = Robolectric.buildActivity(GalleryActivity::class.java, intent).setup()
        // Runs whatever the gallery posted to the main looper during setup, so posted view changes
        // have taken effect before the test reads them.
        ShadowLooper.idleMainLooper()
        return controller.get()
    }

    /** Pages load off the main thread: runs the main looper until the check holds. */
    private fun until(check: () -> Boolean) {
        // Up to 300 rounds with a 10 ms sleep each give background loading about three seconds;
        // the check follows each idle, so results the loader posted back are applied before it
        // looks.
        repeat(300) {
            ShadowLooper.idleMainLooper()
            if (check()) return
            Thread.sleep(10)
        }
        // Reached only when no round saw the check hold.
        fail("timed out")
    }

    /** A photo (png/jpg) or video (mp4) in a folder of the media store, [days] old. */
    private fun file(name: String, days: Int = 0, minutes: Int = 0): File {
        // name may carry a folder, as in Camera/a.jpg; that folder under the media root becomes
        // the album, so parent directories are created first.
        val file = File(media.root(), name).apply { parentFile!!.mkdirs() }
        file.outputStream().use {
            // A video is just 16 zero bytes, while a photo is a real 8 by 8 red bitmap, so its
            // thumbnail can be decoded and drawn.
            if (name.endsWith("mp4")) it.write(ByteArray(16))
            else Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
                .compress(if (name.endsWith("png")) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG, 90, it)
        }
        // Age comes from the modification time, and the Long literal keeps the product out of Int
        // range: 400 days is 34,560,000,000 ms, far past Int's maximum. With days = 1 the file is
        // 86,400,000 ms old, which the headers show as Yesterday.
        file.setLastModified(System.currentTimeMillis() - days * 86_400_000L - minutes * 60_000L)
        return file
    }

    /**
     * filterIsInstance would also admit subclasses of T, so the exact class is compared as well;
     * first throws if that page was never created.
     */
    private inline fun <reified T : BaseGalleryPage> GalleryActivity.page() =
        supportFragmentManager.fragments.filterIsInstance<T>().first { it.javaClass == T::class.java }

    /** The grid's or list's rows as they are bound: a header's text, or a row's paths. */
    private fun BaseGalleryPage.rows(): List<Any> {
        val list = view!!.findViewById<RecyclerView>(R.id.gallery_list)
        val adapter = list.adapter!!
        return (0 until adapter.itemCount).map { i ->
            val holder = adapter.createViewHolder(list, adapter.getItemViewType(i))
            adapter.bindViewHolder(holder, i)
            // A row item holds the cells of one grid row, and only visible cells count, so a row
            // with two media reports size 2. A plain TextView is a date header, and any other
            // holder is an album entry whose second child carries its name and count.
            when (val v = holder.itemView) {
                is GalleryRowItem -> (0 until v.childCount).map { v.getChildAt(it) }.filter { it.visibility == View.VISIBLE }
                is TextView -> v.text.toString()
                else -> ((v as ViewGroup).getChildAt(1) as TextView).text.toString()
            }
        }
    }

    /**
     * row indexes rows(), where each header takes its own index, so row 1 is the first grid row
     * under the first header.
     */
    private fun BaseGalleryPage.cell(row: Int, index: Int = 0) = (rows()[row] as List<*>)[index] as View

    private fun GalleryActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** ButterKnife lets one click through until the main looper runs again. */
    private fun GalleryActivity.click(id: Int) {
        findViewById<View>(id).performClick()
        // Idling is what lets the next click through, and it also applies anything this click
        // posted.
        ShadowLooper.idleMainLooper()
    }

    /**
     * An in-memory bean with no file behind it; uri and path derive from name so results can be
     * matched, e.g. photo("7") gives .../images/media/7 and /sdcard/DCIM/7.jpg.
     */
    private fun photo(name: String) = ThumbnailBean().apply {
        uri = Uri.parse("content://media/external/images/media/$name")
        path = "/sdcard/DCIM/$name.jpg"
        date = System.currentTimeMillis()
    }

    @Test
    fun eachLauncherOpensTheGalleryInItsMode() {
        // Each launcher gets its own gallery, and launch replaces controller every time, so each
        // check reads only the gallery that launcher opened.
        assertTrue(launch { GalleryActivity.startSelectImageToCollage(it, "main", false) }.isSelectCollageMode)
        assertTrue(launch { GalleryActivity.launchSelectForCollageFunc(it, "main", false, 4) }.isSelectCollageMode)
        launch { GalleryActivity.launchSelectForAnimate(it, "main", false, 9) }.let {
            assertTrue(it.isAnimateSelectMode)
            assertEquals(View.GONE, it.findViewById<View>(R.id.select_next).visibility)
        }
        assertTrue(launch { GalleryActivity.launchSelectForCutout(it, "main", false, 10) }.isCutoutSelectMode)
        assertTrue(launch { GalleryActivity.launchChangeForCollage(it, "main", false, 10, 101) }.isChangeImageMode)
        assertTrue(launch { GalleryActivity.launchChangeImage(it, 5) }.isChangeImageMode)
        assertEquals("1", launch { GalleryActivity.pickImage(it, 0) }.entranceType)
        // the vault tab is left out of a video-or-image pick
        launch { GalleryActivity.pickVideoOrImage(it, 0) }.let {
            assertEquals(View.GONE, it.findViewById<View>(R.id.secret_vault).visibility)
            // Without the vault the pager keeps two pages, the gallery and the other albums.
            assertEquals(2, it.viewPager.adapter!!.count)
        }
        // opening straight into the vault
        launch { GalleryActivity.launchSelectForCollageToPrivate(it, "main", false, true) }.let {
            // Index 2 is the vault page, the same index a tap on the vault tab selects in
            // tabsSwitchByTap.
            assertEquals(2, it.viewPager.currentItem)
            assertEquals("Secret vault", it.text(R.id.title))
        }
    }

    @Test
    fun editModeTakesOnePhotoAndNextHandsItToTheEditor() {
        val gallery = launch { GalleryActivity.launchSelectForEdit(it, "main", false) }
        assertTrue(gallery.isEditSelectMode)
        assertEquals(View.VISIBLE, gallery.findViewById<View>(R.id.select_layout).visibility)
        // Once one photo is in, edit mode refuses any further addition, which canAddSelection
        // reports.
        gallery.addSelectedThumbnail(photo("1"), true, 0, null)
        assertTrue(!gallery.canAddSelection(0))
        gallery.click(R.id.select_next)
        // The editor receives the picked bean's file path, not its content uri.
        val next = shadowOf(gallery).nextStartedActivity
        assertEquals(PlaceSignsActivity::class.java.name, next.component!!.className)
        assertEquals("/sdcard/DCIM/1.jpg", next.getStringExtra("path"))
    }

    @Test
    fun collageSelectionStripAndNext() {
        val gallery = launch { GalleryActivity.launchSelectForCollageFunc(it, "main", false, 4) }
        val a = photo("a")
        // single also asserts that the collage launcher created exactly one page of this type.
        val page = gallery.supportFragmentManager.fragments.filterIsInstance<MyAlbumPage>().single()
        page.onThumbnailClicked(a)
        page.onThumbnailClicked(photo("b"))
        page.onThumbnailClicked(a) // already picked: stays once
        // The strip counts distinct picks, while the bean's own selectCount stays at one after the
        // repeated tap.
        assertEquals("2", gallery.text(R.id.select_count))
        assertEquals(1, a.selectCount)
        // the X of the first strip item takes it out again
        val strip = gallery.findViewById<android.widget.LinearLayout>(R.id.scrollView_layout)
        (strip.getChildAt(0) as android.view.ViewGroup).findViewWithTag<View>("close").performClick()
        assertEquals(0, a.selectCount)
        // no ad fills: Next hands the picks on at once
        gallery.click(R.id.select_next)
        val next = shadowOf(gallery).nextStartedActivity
        assertEquals(CollageActivity::class.java.name, next.component!!.className)
        // Only b remains after a was taken out through its X, so the collage gets a single path.
        assertEquals(listOf("/sdcard/DCIM/b.jpg"), next.getParcelableArrayListExtra<BitmapBean>("images")!!.map { it.path })
        // A successful result from the collage closes the gallery as well.
        shadowOf(gallery).receiveResult(next, Activity.RESULT_OK, null)
        assertTrue(gallery.isFinishing)
    }

    @Test
    fun selectionLimitsAndClearAll() {
        val gallery = launch { GalleryActivity.launchSelectForCollageFunc(it, "main", false, 4) }
        val clearAll = gallery.findViewById<View>(R.id.select_delete_all)
        // Beans with type 4 count against the video cap: after four of them, a fifth brings the
        // videos toast and is not added.
        repeat(4) { gallery.addSelectedThumbnail(photo("v$it").apply { type = 4 }, true, 0, null) }
        assertEquals(View.VISIBLE, clearAll.visibility)
        gallery.addSelectedThumbnail(photo("v4").apply { type = 4 }, true, 0, null)
        assertEquals("You can select up to 4 videos", ShadowToast.getTextOfLatestToast())
        // The four videos count toward the total: 4 + 26 = 30, so the next photo brings the photos
        // toast and the counter stays at 30.
        repeat(26) { gallery.addSelectedThumbnail(photo("p$it"), true, 0, null) }
        gallery.addSelectedThumbnail(photo("p30"), true, 0, null)
        assertEquals("You can select up to 30 photos", ShadowToast.getTextOfLatestToast())
        assertEquals("30", gallery.text(R.id.select_count))
        // Clear all empties the strip and hides its own button, which stays visible while picks
        // exist.
        gallery.click(R.id.select_delete_all)
        assertEquals("0", gallery.text(R.id.select_count))
        assertEquals(View.GONE, clearAll.visibility)
    }

    @Test
    fun pickReturnsThePhotoToTheCaller() {
        val gallery = launch { GalleryActivity.pickImage(it, 0) }
        val page = gallery.supportFragmentManager.fragments.filterIsInstance<MyAlbumPage>().single()
        // In pick mode a single tap ends the selection: the gallery sets the bean's uri as the
        // result data, puts the bean as a BitmapBean in a bundle under images, and finishes.
        page.onThumbnailClicked(photo("7"))
        assertTrue(gallery.isFinishing)
        val result = shadowOf(gallery).resultIntent
        assertEquals(Activity.RESULT_OK, shadowOf(gallery).resultCode)
        assertEquals(Uri.parse("content://media/external/images/media/7"), result.data)
        assertEquals("/sdcard/DCIM/7.jpg", result.getBundleExtra("images")!!.getParcelable<BitmapBean>("images")!!.path)
    }

    @Test
    fun tabsSwitchByTap() {
        val gallery = launch { GalleryActivity.startSelectImageToCollage(it, "main", false) }
        assertEquals("Gallery", gallery.text(R.id.title))
        // Tab order is fixed at gallery 0, other albums 1, vault 2, and each tap both moves the
        // pager and sets the title.
        gallery.click(R.id.other_album)
        assertEquals(1, gallery.viewPager.currentItem)
        assertEquals("Other albums", gallery.text(R.id.title))
        gallery.click(R.id.secret_vault)
        assertEquals(2, gallery.viewPager.currentItem)
        assertEquals("Secret vault", gallery.text(R.id.title))
        assertEquals(View.GONE, gallery.findViewById<View>(R.id.red_dot).visibility)
        gallery.click(R.id.my_album)
        assertEquals(0, gallery.viewPager.currentItem)
        assertEquals("Gallery", gallery.text(R.id.title))
    }

    @Test
    fun browseAlbumsByDateAndByFolder() {
        // The ages cover each header kind: a and v today, b yesterday, c three days back and shown
        // by day, d and e 40 and 400 days back and shown by month. v is a minute older than a, so
        // a comes first.
        file("Camera/a.jpg"); file("Camera/v.mp4", minutes = 1); file("Camera/b.png", days = 1)
        file("Shots/c.png", days = 3); file("Shots/d.jpg", days = 40); file("Shots/e.jpg", days = 400)
        val gallery = launch { GalleryActivity.startSelectImageToCollage(it, "main", false) }
        val mine = gallery.page<MyAlbumPage>()
        // All six files counted means the background load has finished.
        until { mine.itemCount == 6 }
        // Builds the DateBean for a file d days old, so header texts are compared through its own
        // day and month formatting, never hard-coded.
        val day = { d: Int -> DateBean(System.currentTimeMillis() - d * 86_400_000L) }
        assertEquals(listOf("Today", "Yesterday", day(3).dayText, day(40).monthText, day(400).monthText),
            mine.rows().filterIsInstance<String>())
        // newest first, the video among the photos
        assertEquals(2, (mine.rows()[1] as List<*>).size)
        // Child 1 of the list is the first grid row, after the Today header at child 0; its first
        // cell is a.jpg.
        val firstCell = (gallery.findViewById<RecyclerView>(R.id.gallery_list).getChildAt(1) as ViewGroup).getChildAt(0)
        // Thumbnails decode off the main thread, so the cell is polled until its drawable holds a
        // bitmap.
        until { (firstCell as android.widget.ImageView).drawable is BitmapDrawable }
        // the video carries its badge, the photo none
        assertEquals(null, firstCell.foreground)
        // Cell 1 of that row is the video, and its foreground is the icon cache's video bitmap.
        assertEquals(com.syneno.function.gallery.utils.AlbumIconCache.getInstance().videoIcon, (mine.cell(1, 1).foreground as BitmapDrawable).bitmap)

        gallery.click(R.id.other_album)
        val other = gallery.page<OtherAlbumPage>()
        // Each entry shows its folder and item count, and both folders hold three files here.
        until { other.rows() == listOf("Camera (3)", "Shots (3)") }
        // Child 1 is Shots; opening it titles the screen with the folder and lists only its own
        // three files under their headers.
        other.view!!.findViewById<RecyclerView>(R.id.gallery_list).getChildAt(1).performClick()
        assertEquals("Shots", gallery.text(R.id.title))
        assertEquals(listOf(day(3).dayText, day(40).monthText, day(400).monthText), other.rows().filterIsInstance<String>())
        // Back leaves the folder and restores the album list unchanged.
        gallery.click(R.id.back)
        assertEquals("Other albums", gallery.text(R.id.title))
        assertEquals(listOf("Camera (3)", "Shots (3)"), other.rows())

        // a swipe: the underline follows the drag from the second tab on, then the third tab is selected
        val line = gallery.findViewById<View>(R.id.line_layout)
        // The underline's scroll position with the second tab selected is the baseline for the
        // drag.
        val atSecond = line.scrollX
        gallery.viewPager.beginFakeDrag()
        // A 2 pixel drag may move the underline by at most one pixel, so it follows the finger
        // rather than snapping to a tab.
        gallery.viewPager.fakeDragBy(-2f)
        assertTrue("underline jumped from $atSecond to ${line.scrollX}", Math.abs(line.scrollX - atSecond) <= 1)
        // Dragging 70 percent of the pager width makes the underline scroll below its baseline and
        // carries far enough that ending the drag settles on the vault page.
        gallery.viewPager.fakeDragBy(-gallery.viewPager.width * 0.7f)
        assertTrue(line.scrollX < atSecond)
        gallery.viewPager.endFakeDrag()
        // The settle animates, so the pager is polled until it lands.
        until { gallery.viewPager.currentItem == 2 }
        assertEquals("Secret vault", gallery.text(R.id.title))
    }

    @Test
    fun checkModeSharesAndDeletes() {
        // b is a minute older, so a leads the first grid row.
        val files = listOf(file("Camera/a.jpg"), file("Camera/b.jpg", minutes = 1))
        val gallery = launch { GalleryActivity.startSelectImageToCollage(it, "main", false) }
        val mine = gallery.page<MyAlbumPage>()
        until { mine.itemCount == 2 }
        // A long press enters check mode with that one item of two checked.
        mine.cell(1).performLongClick()
        assertEquals(View.VISIBLE, gallery.findViewById<View>(R.id.checked_top_panel).visibility)
        assertEquals("1/2", gallery.text(R.id.num))
        // Tapping the counter checks all items, turning 1/2 into 2/2.
        gallery.click(R.id.num_layout)
        assertEquals("2/2", gallery.text(R.id.num))
        gallery.click(R.id.share)
        // Share starts a chooser, and the real send intent sits inside it as EXTRA_INTENT, with
        // one stream uri per checked item.
        val send = shadowOf(gallery).nextStartedActivity.getParcelableExtra<android.content.Intent>(android.content.Intent.EXTRA_INTENT)!!
        assertEquals(android.content.Intent.ACTION_SEND_MULTIPLE, send.action)
        assertEquals(2, send.getParcelableArrayListExtra<Uri>(android.content.Intent.EXTRA_STREAM)!!.size)
        // Delete removes the checked files from disk as well as from the page, and then leaves
        // check mode.
        gallery.click(R.id.delete)
        until { mine.itemCount == 0 }
        assertTrue(files.none { it.exists() })
        assertEquals(View.GONE, gallery.findViewById<View>(R.id.checked_top_panel).visibility)
    }

    @Test
    fun checkedPhotosMoveIntoTheVault() {
        val photo = file("Camera/a.png")
        val bytes = photo.readBytes()
        // the gallery as a plain album, where a tap opens an item
        val gallery = launch { it.startActivity(android.content.Intent(it, GalleryActivity::class.java)) }
        val mine = gallery.page<MyAlbumPage>()
        until { mine.itemCount == 1 }
        mine.cell(1).performLongClick()
        // Hide takes the checked file out of its media folder and stores it under the vault
        // directory at the same relative path.
        gallery.click(R.id.hide)
        until { mine.itemCount == 0 }
        assertFalse(photo.exists())
        val hidden = File(ThumbnailRepository.getVaultDir(), "Camera/a.png")
        // The stored copy is exactly 3 bytes longer than the photo it came from.
        assertEquals(bytes.size + 3, hidden.length().toInt())
        // the vault's reader skips the hidden bytes, in bulk or byte by byte
        assertTrue(bytes.contentEquals(VaultHelper.open(hidden).use { it.readBytes() }))
        // takeIf turns the end-of-stream -1 into null, which ends generateSequence, so this reads
        // byte by byte up to the end.
        assertTrue(bytes.contentEquals(VaultHelper.open(hidden).use { s -> generateSequence { s.read().takeIf { it >= 0 } }.map { it.toByte() }.toList().toByteArray() }))
        // Under the bare file name, ConfigPrefs keeps the photo's original path.
        assertEquals(photo.path, com.syneno.function.gallery.utils.ConfigPrefs.getObject(gallery, "a.png"))

        gallery.click(R.id.secret_vault)
        val vault = gallery.page<SecretVaultPage>()
        // The vault groups hidden files by their original folder, as the other albums tab does.
        until { vault.rows() == listOf("Camera (1)") }
        vault.view!!.findViewById<RecyclerView>(R.id.gallery_list).getChildAt(0).performClick()
        // Tapping the album's one item starts the editor on the vault file itself, since the
        // original is gone.
        vault.cell(1).performClick()
        val open = shadowOf(gallery).nextStartedActivity
        assertEquals(PlaceSignsActivity::class.java.name, open.component!!.className)
        assertEquals(hidden.path, open.getStringExtra("path"))
    }

    @Test
    fun aHiddenVaultHasNoTabAndTheGuide() {
        // Set before launch, so the gallery is built with the vault already hidden.
        AppSettings.setSecretVaultHidden(true)
        val gallery = launch { GalleryActivity.startSelectImageToCollage(it, "main", true) }
        assertEquals(View.GONE, gallery.findViewById<View>(R.id.secret_vault).visibility)
        assertEquals(2, gallery.viewPager.adapter!!.count)
        // With the vault hidden, the guide layout holds one child.
        assertEquals(1, gallery.findViewById<ViewGroup>(R.id.guide_layout).childCount)
    }

    @Test
    fun mediaChangesReloadTheTabs() {
        file("Camera/a.jpg")
        val gallery = launch { GalleryActivity.startSelectImageToCollage(it, "main", false) }
        val mine = gallery.page<MyAlbumPage>()
        val other = gallery.page<OtherAlbumPage>()
        until { mine.itemCount == 1 }
        // the media store tells its observers
        val added = file("Camera/b.jpg")
        // The file is already on disk; inserting its row through the content resolver is what
        // tells the images uri's observers.
        gallery.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues().apply { put(MediaStore.MediaColumns.DATA, added.path) })
        until { mine.itemCount == 2 }
        // the refresh broadcast
        file("Camera/c.jpg")
        // The refresh broadcast reloads both tabs: the gallery counts three items and the other
        // albums entry recounts Camera.
        GalleryActivity.sendRefresh(gallery)
        until { mine.itemCount == 3 && other.rows() == listOf("Camera (3)") }
        // the folder-refresh flag, on the way back to the gallery
        file("Shots/d.jpg")
        // With the flag set, a pause and resume alone must rescan folders, listing Shots first,
        // and the flag is cleared once that is done.
        AppSettings.setVaultModeChanged(true)
        controller.pause().resume()
        until { other.rows() == listOf("Shots (1)", "Camera (3)") }
        assertFalse(AppSettings.isVaultModeChanged())
    }

    @After
    fun closeScreens() = user.close()

    /** Opens the vault tab's only album in the gallery, dismissing the vault's guide the first time. */
    private fun openVaultAlbum(gallery: Activity, items: Int = 1) {
        user.tap(gallery.findViewById(R.id.secret_vault))
        // singleOrNull yields the guide dialog only when exactly one dialog is up, so back
        // dismisses it the first time and nothing happens later.
        user.shownDialogs().singleOrNull()?.let { user.back(it) }
        // The vault is expected to hold one album; once it shows, it is opened and polled until it
        // lists items thumbnails.
        user.until { user.shownList(gallery).childCount == 1 }
        user.tap(user.shownList(gallery).getChildAt(0))
        user.until { user.thumbnails(gallery).size == items }
    }

    /** Hides the newest item of the camera album: the entrance's pick, hold, Hide. */
    private fun hideNewest(home: Activity, entrance: Int = R.id.btn_fun_edit) {
        // entrance picks which home feature opens the gallery, edit by default.
        user.tap(home.findViewById(entrance))
        val gallery = user.next(home)
        user.until { user.thumbnails(gallery).isNotEmpty() }
        // Counting first lets the wait below see the hidden item leave the grid, one fewer than
        // before.
        val count = user.thumbnails(gallery).size
        user.longPress(user.thumbnails(gallery).first())
        user.tap(gallery.findViewById(R.id.hide))
        user.until { user.thumbnails(gallery).size == count - 1 }
        // Finishing returns to home, so the next entrance tap opens a fresh gallery.
        gallery.finish()
    }

    @Test
    fun aHiddenPhotoOpensInEachEditorWithItsOwnPixels() {
        val left = Color.rgb(250, 10, 200)
        val right = Color.rgb(10, 200, 250)
        // A 120 by 90 photo split at x = 60 into two colors; an editor counts as showing it only
        // if both colors are on screen at once.
        user.photo("halves", 120, 90) { x, _ -> if (x < 60) left else right }
        val home = user.home()
        fun shows(editor: Activity) = user.screen(editor).let { s ->
            val seen = IntArray(s.width * s.height).also { s.getPixels(it, 0, s.width, 0, 0, s.width, s.height) }.toSet()
            left in seen && right in seen
        }
        // The photo is hidden once, and each editor below opens the same vault copy.
        hideNewest(home)
        user.tap(home.findViewById(R.id.btn_fun_edit))
        var gallery = user.next(home)
        openVaultAlbum(gallery)
        user.tap(user.thumbnails(gallery).single())
        user.tap(gallery.findViewById(R.id.select_next))
        // The edit screen is checked at once, while collage and animate are polled until both
        // colors appear.
        assertTrue(shows(user.next(gallery)))

        user.tap(home.findViewById(R.id.btn_fun_grid))
        gallery = user.next(home)
        openVaultAlbum(gallery)
        user.tap(user.thumbnails(gallery).single())
        user.tap(gallery.findViewById(R.id.select_next))
        val collage = user.next(gallery)
        user.until { shows(collage) }

        user.tap(home.findViewById(R.id.btn_fun_cutout))
        gallery = user.next(home)
        openVaultAlbum(gallery)
        user.tap(user.thumbnails(gallery).single())
        // Cutout opens its editor straight from the tap, with no Next.
        assertTrue(shows(user.next(gallery)))

        user.tap(home.findViewById(R.id.tv_animate))
        gallery = user.next(home)
        // The animate entrance shows a dialog first, which back dismisses.
        user.back(user.shownDialogs().single())
        openVaultAlbum(gallery)
        user.tap(user.thumbnails(gallery).single())
        val animate = user.next(gallery)
        user.until { shows(animate) }
    }

    @Test
    fun aHiddenPhotoBecomesTheCutoutsNewBackground() {
        val sky = Color.rgb(20, 120, 230)
        // A 60 by 60 red square in a 200 by 200 gray photo is the subject; dated a minute back, so
        // the sky photo is newest and is the one hidden.
        user.photo("subject", 200, 200) { x, y -> if (x in 70 until 130 && y in 70 until 130) Color.RED else Color.GRAY }
            .setLastModified(System.currentTimeMillis() - 60_000L)
        user.photo("sky", 40, 30) { _, _ -> sky }
        val home = user.home()
        hideNewest(home)
        user.tap(home.findViewById(R.id.btn_fun_cutout))
        var gallery = user.next(home)
        // With sky hidden, the cutout's gallery shows only the subject.
        user.until { user.thumbnails(gallery).size == 1 }
        user.tap(user.thumbnails(gallery).single())
        val cutout = user.next(gallery)
        val view = cutout.findViewById<View>(R.id.cutout_edit_view)
        val origin = view.privateField("originMatrix") as android.graphics.Matrix
        // The trace is given in photo pixels and mapped through the view's originMatrix into touch
        // points: a loop round the square from (40,40), ending at (40,45) just short of closing.
        val trace = listOf(40f to 40f, 160f to 40f, 160f to 160f, 40f to 160f, 40f to 45f)
            .map { floatArrayOf(it.first, it.second).also { p -> origin.mapPoints(p) }.let { p -> p[0] to p[1] } }
        user.drag(view, *trace.toTypedArray())
        user.tap(cutout.findViewById(R.id.rb_done))
        // Done and save each run behind the loading cover, so each is waited out before the next
        // tap.
        user.until { cutout.findViewById<View>(R.id.loading_cover).visibility == View.GONE }
        user.tap(cutout.findViewById(R.id.iv_save))
        user.until { cutout.findViewById<View>(R.id.loading_cover).visibility == View.GONE }
        // Replace opens a gallery for the new background; tapping the hidden sky photo finishes
        // it, and returnResult hands that result to the cutout.
        user.tap(cutout.findViewById(R.id.iv_replace))
        gallery = user.next(cutout)
        openVaultAlbum(gallery)
        user.tap(user.thumbnails(gallery).single())
        assertTrue(gallery.isFinishing)
        user.returnResult(cutout, gallery)
        assertFalse(cutout.isFinishing)
        val shot = user.screen(cutout)
        // The cutout now draws the sky color somewhere on screen.
        assertTrue(IntArray(shot.width * shot.height).also { shot.getPixels(it, 0, shot.width, 0, 0, shot.width, shot.height) }.contains(sky))
    }

    @Test
    fun aHiddenGifAndVideoPlayInAGridCollage() {
        val camera = File(media.root(), "Camera").apply { mkdirs() }
        // Bytes 0 to 63 make a video that a copy can be compared against byte for byte.
        val video = ByteArray(64) { it.toByte() }
        // Dated a minute back so the gif, written after it, is newest: the first hide takes the
        // gif and the second the video.
        File(camera, "v.mp4").apply { writeBytes(video) }.setLastModified(System.currentTimeMillis() - 60_000L)
        user.gif(File(camera, "a.gif"))
        // the media shadows serve a still frame and a playing length for the file the app hands them
        val readable = File(user.app.cacheDir, "vault/Camera/v.mp4").path
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addFrame(readable, 0, Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) })
        // A 5000 ms duration with no preparation delay for that source.
        org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(readable), org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(5000, 0))
        val home = user.home()
        hideNewest(home, R.id.btn_fun_grid)
        hideNewest(home, R.id.btn_fun_grid)
        user.tap(home.findViewById(R.id.btn_fun_grid))
        val gallery = user.next(home)
        openVaultAlbum(gallery, 2)
        user.thumbnails(gallery).forEach { user.tap(it) }
        user.tap(gallery.findViewById(R.id.select_next))
        val collage = user.next(gallery)
        user.until { collage.findViewById<ViewGroup>(R.id.collage_frame).findAll<com.syneno.function.collage.ui.CollageVideoView>().isNotEmpty() }
        // The cache copy holds exactly the original 64 bytes.
        assertTrue(video.contentEquals(File(readable).readBytes()))
        // a TextureView draws nothing in software here: the video cell shows the still frame under it
        collage.findViewById<ViewGroup>(R.id.collage_frame).findAll<android.view.TextureView>().forEach { it.visibility = View.INVISIBLE }
        fun shows(color: Int) = user.screen(collage).let { s -> IntArray(s.width * s.height).also { s.getPixels(it, 0, s.width, 0, 0, s.width, s.height) }.contains(color) }
        // Blue is the video's still frame and red must come from the gif.
        user.until { shows(Color.BLUE) && shows(Color.RED) }
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS)
        // Green is required only after the looper's clock has moved 100 ms, so the gif has to
        // advance.
        assertTrue(shows(Color.GREEN))
    }

    @Test
    fun nextShowsAFilledAdThenOpensTheEditorAndNextWorksAgain() {
        // The ad library's test mode is on for this test only; the finally block turns it off so
        // later tests see no filled ads.
        com.facebook.ads.AdSettings.setTestMode(true)
        try {
            user.photo("a", 8, 8) { _, _ -> Color.RED }
            val home = user.home()
            user.tap(home.findViewById(R.id.btn_fun_edit))
            val gallery = user.next(home)
            user.until { user.thumbnails(gallery).size == 1 }
            user.tap(user.thumbnails(gallery).single())
            // Reached through the gallery's private adHelper and its ad field; isReady shows an ad
            // has filled before Next is tapped.
            val ad = gallery.privateField("adHelper")!!.privateField("ad") as com.adsdk.core.mediation.adapter.facebook.FacebookInterstitialAd
            assertTrue(ad.isReady())
            user.tap(gallery.findViewById(R.id.select_next))
            // shown, closed by the user, and then the editor opens
            assertTrue((ad.adObject as com.facebook.ads.InterstitialAd).isAdInvalidated)
            val editor = user.next(gallery)
            assertTrue(editor is PlaceSignsActivity)
            editor.finish()
            // A second Next, after the ad has been used, still opens the editor.
            user.tap(gallery.findViewById(R.id.select_next))
            assertTrue(user.next(gallery) is PlaceSignsActivity)
        } finally {
            com.facebook.ads.AdSettings.setTestMode(false)
        }
    }

    @Test
    fun aTapOnTheTitleRevealsAHiddenVaultAndAsksForThePasscode() {
        AppSettings.setSecretVaultHidden(true)
        // A passcode is set so the revealed vault asks for it.
        AppSettings.setSecretVaultPasscode("1234")
        val home = user.home()
        user.tap(home.findViewById(R.id.btn_fun_edit))
        val gallery = user.next(home) as GalleryActivity
        assertEquals(View.GONE, gallery.findViewById<View>(R.id.secret_vault).visibility)
        // A tap on the title reveals the vault tab, selects its page and shows the passcode
        // prompt.
        user.tap(gallery.findViewById(R.id.title))
        assertEquals(View.VISIBLE, gallery.findViewById<View>(R.id.secret_vault).visibility)
        assertEquals(2, gallery.viewPager.currentItem)
        assertEquals(gallery.getString(R.string.passcode_enter), gallery.text(R.id.passcode_title))
    }
}
