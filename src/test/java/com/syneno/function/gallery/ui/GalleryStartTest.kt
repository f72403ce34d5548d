package com.syneno.function.gallery.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import com.android.absbase.utils.PrefHelper
import com.syneno.PrefCache
import com.syneno.R
import com.syneno.bean.BitmapBean
import com.syneno.bean.ThumbnailBean
import com.syneno.function.collage.ui.CollageActivity
import com.syneno.function.edit.ui.PlaceSignsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class GalleryStartTest {
    /** PrefHelper keeps SharedPreferences of this test's application; the next test has another. */
    @Before
    fun freshPrefs() = PrefCache.clear()

    private val caller = Robolectric.buildActivity(Activity::class.java).setup().get()

    /** Runs a launcher from another screen and starts the gallery with the intent it sent. */
    private fun launch(launcher: (Activity) -> Unit): GalleryActivity {
        launcher(caller)
        val intent = shadowOf(caller).nextStartedActivity
        assertEquals(GalleryActivity::class.java.name, intent.component!!.className)
        val gallery = Robolectric.buildActivity(GalleryActivity::class.java, intent).setup().get()
        ShadowLooper.idleMainLooper()
        return gallery
    }

    private fun GalleryActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** ButterKnife lets one click through until the main looper runs again. */
    private fun GalleryActivity.click(id: Int) {
        findViewById<View>(id).performClick()
        ShadowLooper.idleMainLooper()
    }

    private fun photo(name: String) = ThumbnailBean().apply {
        uri = Uri.parse("content://media/external/images/media/$name")
        path = "/sdcard/DCIM/$name.jpg"
        date = System.currentTimeMillis()
    }

    @Test
    fun eachLauncherOpensTheGalleryInItsMode() {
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
            assertEquals(2, it.viewPager.adapter!!.count)
        }
        // opening straight into the vault
        launch { GalleryActivity.launchSelectForCollageToPrivate(it, "main", false, true) }.let {
            assertEquals(2, it.viewPager.currentItem)
            assertEquals("Secret vault", it.text(R.id.title))
        }
    }

    @Test
    fun editModeTakesOnePhotoAndNextHandsItToTheEditor() {
        val gallery = launch { GalleryActivity.launchSelectForEdit(it, "main", false) }
        assertTrue(gallery.isEditSelectMode)
        assertEquals(View.VISIBLE, gallery.findViewById<View>(R.id.select_layout).visibility)
        gallery.addSelectedThumbnail(photo("1"), true, 0, null)
        assertTrue(!gallery.canAddSelection(0))
        gallery.click(R.id.select_next)
        val next = shadowOf(gallery).nextStartedActivity
        assertEquals(PlaceSignsActivity::class.java.name, next.component!!.className)
        assertEquals("/sdcard/DCIM/1.jpg", next.getStringExtra("path"))
    }

    @Test
    fun collageSelectionStripAndNext() {
        val gallery = launch { GalleryActivity.launchSelectForCollageFunc(it, "main", false, 4) }
        val a = photo("a")
        val page = gallery.supportFragmentManager.fragments.filterIsInstance<MyAlbumPage>().single()
        page.onThumbnailClicked(a)
        page.onThumbnailClicked(photo("b"))
        page.onThumbnailClicked(a) // already picked: stays once
        assertEquals("2", gallery.text(R.id.select_count))
        assertEquals(1, a.selectCount)
        // the X of the first strip item takes it out again
        val strip = gallery.findViewById<android.widget.LinearLayout>(R.id.scrollView_layout)
        (strip.getChildAt(0) as android.view.ViewGroup).findViewWithTag<View>("close").performClick()
        assertEquals(0, a.selectCount)
        gallery.click(R.id.select_next)
        val next = shadowOf(gallery).nextStartedActivity
        assertEquals(CollageActivity::class.java.name, next.component!!.className)
        assertEquals(listOf("/sdcard/DCIM/b.jpg"), next.getParcelableArrayListExtra<BitmapBean>("images")!!.map { it.path })
    }

    @Test
    fun pickReturnsThePhotoToTheCaller() {
        val gallery = launch { GalleryActivity.pickImage(it, 0) }
        val page = gallery.supportFragmentManager.fragments.filterIsInstance<MyAlbumPage>().single()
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
}
