/*
 * Exercises MainActivity, the home screen, under Robolectric: its entrance buttons and the intents
 * they start, Back handling with the guide video, and the guide's reaction to screen broadcasts.
 * It also covers the first-run cutout tutorial, the rate request, the storage permission flow and
 * what comes up with the screen. home() grants the three permissions before building, so setup
 * does not stop at a request, and it records each controller so closeScreens can destroy it
 * afterwards. Preferences are reset with the cutout tutorial flag off; tests that want the
 * tutorial turn it on before opening a screen. Delays are simulated by idle, which moves the main
 * looper clock.
 */
package com.syneno.ui.activity

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.RatingBar
import android.widget.TextView
import android.widget.VideoView
import com.android.absbase.utils.PrefHelper
import com.syneno.PrefCache
import com.syneno.R
import com.syneno.billing.BillingActivity
import com.syneno.function.gallery.ui.GalleryActivity
import com.syneno.ui.GuideMainDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVideoView
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The three permissions the home screen asks for together, in the order the request must list
     * them.
     */
    private val asked = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)

    @Before
    fun noFirstRunTutorial() {
        PrefCache.clear()
        PrefHelper.default.putBooleanSync("guide_cutout", false)
    }

    /**
     * Controllers of every home screen opened, including the one built in the permission test
     * without home().
     */
    private val screens = ArrayList<ActivityController<MainActivity>>()

    /** Screens are closed after each test, so none keeps listening to the screen state. */
    @After
    fun closeScreens() = screens.forEach { it.pause().stop().destroy() }

    private fun home(intent: Intent? = null): MainActivity {
        shadowOf(app).grantPermissions(*asked)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { screens.add(it) }.get()
    }

    /**
     * Advances the main looper by ms, running posted and delayed work that falls due; with 0 it
     * only drains what is already due.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Returns the intent the tap started, or null if it started none; reading it consumes it, so
     * each tap sees only its own.
     */
    private fun MainActivity.tap(id: Int): Intent? {
        findViewById<View>(id).performClick()
        return shadowOf(this).nextStartedActivity
    }

    @Test
    fun entrancesShowAndOpenTheirScreens() {
        val home = home()
        val titles = listOf(R.id.btn_fun_edit, R.id.btn_fun_camera, R.id.btn_fun_crop, R.id.btn_fun_grid, R.id.btn_fun_cutout)
            .map { home.findViewById<View>(it).findViewById<TextView>(R.id.text_view).text.toString() }
        assertEquals(listOf("Edit", "Camera", "Crop", "Grid", "Cutout"), titles)

        // The gallery entrances differ only by action and the fun_type extra, so both are checked
        // along with the target class.
        fun pick(id: Int, action: String, funType: Int) {
            val intent = home.tap(id)!!
            assertEquals(GalleryActivity::class.java.name, intent.component!!.className)
            assertEquals(action, intent.action)
            assertEquals(funType, intent.getIntExtra("fun_type", -1))
        }
        pick(R.id.btn_fun_crop, "intent_action_select_image_to_collage", 4)
        pick(R.id.btn_fun_grid, "intent_action_select_image_to_collage", 5)
        pick(R.id.tv_animate, "intent_action_select_image_to_animate", 9)
        pick(R.id.btn_fun_cutout, "intent_action_select_image_to_cutout", 10)
        val edit = home.tap(R.id.btn_fun_edit)!!
        assertEquals(GalleryActivity::class.java.name, edit.component!!.className)
        assertEquals("main", edit.getStringExtra("entrance_main"))
        assertEquals(SettingsActivity::class.java.name, home.tap(R.id.iv_setting)!!.component!!.className)

        // Camera entrances start for a result: the plain camera with request code 3, the age
        // camera with 5.
        home.findViewById<View>(R.id.btn_fun_camera).performClick()
        val camera = shadowOf(home).nextStartedActivityForResult
        assertEquals(CameraActivity::class.java.name, camera.intent.component!!.className)
        assertEquals(3, camera.requestCode)
        home.findViewById<View>(R.id.tv_age_camera).performClick()
        assertEquals(5, shadowOf(home).nextStartedActivityForResult.requestCode)
    }

    @Test
    fun backClosesTheGuideThenAsksForASecondPressWithinTwoSeconds() {
        val home = home()
        home.findViewById<View>(R.id.iv_guide).performClick()
        // With the guide video open, Back only hides it and shows no toast.
        home.onBackPressed()
        assertEquals(View.GONE, home.findViewById<View>(R.id.guide_video_view).visibility)
        assertNull(ShadowToast.getLatestToast())

        home.onBackPressed()
        assertEquals(home.getString(R.string.click_again_to_exit), ShadowToast.getTextOfLatestToast())
        // Real time passes here, not looper time, so the toast's window has lapsed and the next
        // press counts as a first press again.
        Thread.sleep(2100)
        home.onBackPressed()
        assertFalse(home.isFinishing)
        home.onBackPressed()
        assertTrue(home.isFinishing)
    }

    @Test
    fun guideVideoPlaysHidesAndFollowsTheScreen() {
        val home = home()
        val tutorial = com.syneno.function.tutorial.TutorialManager.getTutorial("209")!!
        // The file is written before the tap, so the tutorial's path exists when the guide opens
        // and plays it.
        File(tutorial.dir).mkdirs()
        File(tutorial.path).writeText("video")
        home.findViewById<View>(R.id.iv_guide).performClick()
        val guide = home.findViewById<View>(R.id.guide_video_view)
        val video = shadowOf(guide.findViewById<VideoView>(R.id.guide_video))
        assertEquals(View.VISIBLE, guide.visibility)
        assertEquals(tutorial.path, video.videoPath)
        assertEquals(ShadowVideoView.START, video.currentVideoState)

        // Broadcasts reach receivers through the main looper, hence the idle before each check;
        // screen off pauses the video and user present resumes it.
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        idle()
        assertEquals(ShadowVideoView.PAUSE, video.currentVideoState)
        app.sendBroadcast(Intent(Intent.ACTION_USER_PRESENT))
        idle()
        assertEquals(ShadowVideoView.START, video.currentVideoState)

        guide.findViewById<View>(R.id.guide_cancel).performClick()
        assertEquals(View.GONE, guide.visibility)
        assertEquals(ShadowVideoView.PAUSE, video.currentVideoState)
    }

    @Test
    fun cutoutTutorialShowsOnceAndTryOpensTheCutoutPick() {
        PrefHelper.default.putBooleanSync("guide_cutout", true)
        val home = home()
        // The tutorial dialog appears only after a delay, so the looper is advanced 2 s before
        // looking for it.
        idle(2000)
        val dialog = ShadowDialog.getLatestDialog() as GuideMainDialog
        assertTrue(dialog.isShowing)
        // The flag is cleared once the dialog shows, so it is shown at most once.
        assertFalse(PrefHelper.default.getBoolean("guide_cutout", true))
        dialog.findViewById<View>(R.id.tv_try).performClick()
        assertFalse(dialog.isShowing)
        assertEquals("intent_action_select_image_to_cutout", shadowOf(home).nextStartedActivity.action)

        // A second home screen, with the flag now false, shows no new dialog even after 4 s, so
        // the latest dialog is still the first.
        home()
        idle(4000)
        assertSame(dialog, ShadowDialog.getLatestDialog())
    }

    @Test
    fun theTutorialWaitsForAHomeScreenThatStaysOpen() {
        val user = com.syneno.User()
        try {
            PrefHelper.default.putBooleanSync("guide_cutout", true)
            user.home()
            // Closing the screen before the delay runs means no dialog is shown for it; only a
            // screen that stays open through the delay gets one.
            user.close()
            idle(2000)
            assertTrue(user.shownDialogs().isEmpty())
            user.home()
            idle(2000)
            assertTrue(user.shownDialogs().single() is GuideMainDialog)
        } finally {
            user.close()
        }
    }

    @Test
    fun rateRequestSendsHighStarsToTheMarketAndLowStarsToFeedback() {
        // A count_launch of 4 makes the rate request due on the next start.
        PrefHelper.default.putIntSync("count_launch", 4)
        val caller = home()
        // start(caller, true) leaves an intent on the caller. The second home is built from that
        // intent, and it is this screen that shows the rate dialog.
        MainActivity.start(caller, true)
        val home = home(shadowOf(caller).nextStartedActivity)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        fun rate(dialog: AlertDialog, stars: Float) =
            shadowOf(dialog).view.let { it as? RatingBar ?: (dialog.findViewById<RatingBar>(android.R.id.custom) ?: findRating(dialog.window!!.decorView)) }!!.setRating(stars)
        rate(dialog, 5f)
        // Five stars open the market page for this package.
        assertEquals("market://details?id=${app.packageName}", shadowOf(app).nextStartedActivity.data.toString())

        // Resets every store the request reads: the cache, the default preferences file, a
        // last-shown time of 0 and count_launch at 4, so the request is due again.
        PrefCache.clear()
        PrefHelper.default.putIntSync("count_launch", 4)
        PrefHelper.default.putLongAsync("RATE_DIALOG_LAST_SHOWN_TIME", 0)
        app.getSharedPreferences(app.packageName + "_preferences", 0).edit().clear().putInt("count_launch", 4).commit()
        PrefCache.clear()
        home.startActivity(Intent())
        // Clears earlier started activities, so the next one read is the one the low rating
        // starts.
        shadowOf(app).clearNextStartedActivities()
        com.syneno.ui.RateHelper.RateRequest().show(home)
        val second = ShadowDialog.getLatestDialog() as AlertDialog
        rate(second, 2f)
        assertEquals(FeedbackActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun theRateRequestIsDueAfterTheFourthStart() {
        val user = com.syneno.User()
        try {
            val third = (1..3).map { user.home() }.last()
            // show returns whether it displayed the dialog: false after three starts, true on the
            // fourth.
            assertFalse(com.syneno.ui.RateHelper.RateRequest().show(third))
            assertTrue(com.syneno.ui.RateHelper.RateRequest().show(user.home()))
        } finally {
            user.close()
        }
    }

    /**
     * Depth-first search in child order. The sequence is lazy, so it stops at the first RatingBar
     * found and gives null when the tree has none.
     */
    private fun findRating(view: View): RatingBar? = when (view) {
        is RatingBar -> view
        is android.view.ViewGroup -> (0 until view.childCount).asSequence().mapNotNull { findRating(view.getChildAt(it)) }.firstOrNull()
        else -> null
    }

    @Test
    fun storageIsAskedForLoadedOnGrantAndSettingsOfferedOnPermanentDenial() {
        // Built without home(), so nothing is granted and setup makes the screen ask.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup().also { screens.add(it) }
        val home = controller.get()
        val request = shadowOf(home).lastRequestedPermission
        assertEquals(asked.toList(), request.requestedPermissions.toList())
        assertEquals(2, request.requestCode)

        shadowOf(app).grantPermissions(*asked)
        // All zeros mean PERMISSION_GRANTED; on a grant the screen creates the Syneno folder on
        // external storage.
        home.onRequestPermissionsResult(2, asked, IntArray(3))
        assertTrue(File(Environment.getExternalStorageDirectory(), "Syneno").isDirectory)

        shadowOf(app).denyPermissions(*asked)
        // All -1 means PERMISSION_DENIED, and the shadow denies too; after this the screen offers
        // its settings dialog.
        home.onRequestPermissionsResult(2, asked, IntArray(3) { -1 })
        val settings = ShadowDialog.getLatestDialog() as AlertDialog
        settings.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        // Skips the permission-request intents Robolectric records among started activities.
        // generateSequence ends at null, so first throws if the settings intent never came.
        val intent = generateSequence { shadowOf(home).nextStartedActivity }.first { it.action != "android.content.pm.action.REQUEST_PERMISSIONS" }
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.action)
        assertEquals(Uri.fromParts("package", app.packageName, null), intent.data)
    }

    @Test
    fun openCvIsLoadedOnResumeAndPurchasesComeBackUnpaid() {
        val home = home()
        // Building a Mat needs the OpenCV native library, so this passes only if opening the home
        // screen has loaded it.
        assertEquals(2, Mat(2, 1, CvType.CV_8UC1).rows())
        BillingActivity.start(home, "test")
        val billing = Robolectric.buildActivity(BillingActivity::class.java, shadowOf(home).nextStartedActivity).setup()
        // Buying does not grant VIP here, and the billing screen keeps the home screen as its
        // permission listener.
        billing.get().findViewById<View>(R.id.btn_buy_lifetime).performClick()
        assertFalse(com.syneno.function.billing.BillingManager.isVip())
        assertSame(home, BillingActivity.permissionCheckListener)
    }
}
