/*
 * Checks the settings screens under Robolectric: the entries of SettingsActivity, the secret vault
 * passcode and hide switch, and the help center list with its detail page. It also covers the
 * feedback form, including its upload to a local HttpServer. Helpers open activities by type, tap
 * views and return the started intent, and type digits either on keys by id or on the gallery's
 * drawn keypad by coordinates. Lists are read by binding rows through their adapter. Work done off
 * the main thread posts back to the main looper, so until alternates idling with short sleeps;
 * timed animations use idle(ms) or a paused Choreographer.
 */
package com.syneno.ui.activity

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.RatingBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.android.absbase.utils.PrefHelper
import com.sun.net.httpserver.HttpServer
import com.syneno.PrefCache
import com.syneno.R
import com.syneno.User
import com.syneno.app.AppSettings
import com.syneno.bean.HelpCenterItem
import com.syneno.function.gallery.ui.GalleryActivity
import com.syneno.function.helpcenter.HelpCenterRepository
import com.syneno.stub.media.MediaStoreProvider
import com.syneno.ui.view.LabelsView
import com.syneno.ui.view.SettingItem
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Index i holds the key for digit i, which type relies on.
     */
    private val keys = intArrayOf(R.id.keyboard_key_0, R.id.keyboard_key_1, R.id.keyboard_key_2, R.id.keyboard_key_3, R.id.keyboard_key_4,
        R.id.keyboard_key_5, R.id.keyboard_key_6, R.id.keyboard_key_7, R.id.keyboard_key_8, R.id.keyboard_key_9)

    @Before
    fun freshPrefs() = PrefCache.clear()

    /**
     * Reified, so the activity class comes from the type argument; setup runs the lifecycle
     * through resume before the activity is returned.
     */
    private inline fun <reified T : Activity> open(intent: Intent? = null): T = Robolectric.buildActivity(T::class.java, intent).setup().get()

    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Background work posts back to the main looper: runs it until the check holds. */
    private fun until(check: () -> Boolean) {
        // At most 300 rounds with 10 ms sleeps, about 3 s plus idling, before failing.
        repeat(300) {
            idle()
            if (check()) return
            Thread.sleep(10)
        }
        fail("timed out")
    }

    /**
     * Returns the intent the tap started, or null if none; reading it consumes it.
     */
    private fun Activity.tap(id: Int): Intent? {
        findViewById<View>(id).performClick()
        return shadowOf(this).nextStartedActivity
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * A char minus '0' gives the digit as an Int index into keys; any character other than a digit
     * indexes out of range.
     */
    private fun type(root: View, digits: String) = digits.forEach { root.findViewById<View>(keys[it - '0']).performClick() }

    /** The list's rows as they are bound. */
    private fun rows(list: RecyclerView): List<View> {
        val adapter = list.adapter!!
        // Each position gets a fresh holder of view type 0, bound by the adapter. The rows carry
        // the adapter's listeners but are not the views attached to the list.
        return (0 until adapter.itemCount).map { adapter.createViewHolder(list, 0).apply { adapter.bindViewHolder(this, it) }.itemView }
    }

    /**
     * Casts the dialog's own view, so this only works for a dialog whose content is the RatingBar
     * itself.
     */
    private fun rate(dialog: AlertDialog, stars: Float) = (shadowOf(dialog).view as RatingBar).setRating(stars)

    @Test
    fun settingsOpenWhatTheyList() {
        val settings = open<SettingsActivity>()
        assertEquals(SecretVaultSettingActivity::class.java.name, settings.tap(R.id.settings_secret_vault)!!.component!!.className)
        assertEquals(HelpCenterActivity::class.java.name, settings.tap(R.id.settings_help_center)!!.component!!.className)
        assertEquals(FeedbackActivity::class.java.name, settings.tap(R.id.settings_feedback)!!.component!!.className)
        // Rate starts no activity; it shows a dialog.
        settings.tap(R.id.settings_rate)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        settings.tap(R.id.settings_back)
        assertTrue(settings.isFinishing)
    }

    /** Taps digits on the unlock's drawn keypad, where it draws them from the screen size. */
    private fun tapDrawn(root: View, digits: String) {
        val pad = root.findViewById<com.syneno.function.gallery.common.NumberKeyboard>(R.id.passcode_number_keyboard)
        assertEquals(View.VISIBLE, pad.visibility)
        val m = pad.resources.displayMetrics
        // The pad is split into columns of width / 4; on a 320 px wide screen a cell is 80 px.
        val cell = (m.widthPixels / 4).toFloat()
        // The first row starts halfway down the upper two thirds: for a 480 px height, (480 - 160)
        // / 2 = 160.
        val baseY = ((m.heightPixels - m.heightPixels / 3) / 2).toFloat()
        for (d in digits.map { it - '0' }) {
            // Digits 1 to 9 fill three columns row by row, and 0 sits in the middle column of a
            // fourth row. For 5, col = 4 % 3 = 1 and row = 4 / 3 = 1.
            val (col, row) = if (d == 0) 1 to 3 else (d - 1) % 3 to (d - 1) / 3
            // On the example screen digit 5 lands at x = 80 * 2 + 5 dp and y = 160 + 80 - 7.5 dp.
            val x = cell * (col + 1) + com.android.absbase.utils.DensityUtils.dpToPx(5f)
            val y = baseY + cell * row - com.android.absbase.utils.DensityUtils.dpToPx(7.5f)
            for (action in intArrayOf(android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP))
                // A down then an up at the same point makes one key press.
                pad.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, action, x, y, 0))
        }
    }

    @Test
    fun passcodeIsSetOnTheKeypadAndTheVaultAsksForIt() {
        val vault = open<SecretVaultSettingActivity>()
        val container = vault.findViewById<ViewGroup>(R.id.id_setting_secret_vault_pwd_container)
        vault.tap(R.id.setting_change_passcode)
        assertEquals("Enter a new passcode", container.text(R.id.passcode_title))
        type(container, "12")
        // Two filled dots of four show the digits typed so far.
        assertEquals("●●○○", container.text(R.id.passcode_dots))
        type(container, "34")
        assertEquals("Enter the new passcode again", container.text(R.id.passcode_title))
        type(container, "1235")
        assertEquals("The passcodes do not match", ShadowToast.getTextOfLatestToast())
        // After the mismatch the entry starts over. 1234 is the new passcode again, 9 begins the
        // repeat and the delete key removes it, so the repeated 1234 then matches.
        type(container, "12349")
        container.findViewById<View>(R.id.keyboard_key_del).performClick()
        type(container, "1234")
        assertEquals("Passcode saved", ShadowToast.getTextOfLatestToast())
        // Saving removes the entry view from the container.
        assertEquals(0, container.childCount)
        assertEquals("1234", AppSettings.getSecretVaultPasscode())
        // a set passcode is asked for before it changes; Back closes the entry, then the screen
        vault.tap(R.id.setting_change_passcode)
        assertEquals("Enter your passcode", container.text(R.id.passcode_title))
        // Back first closes the passcode entry, so the screen stays open.
        vault.onBackPressed()
        assertEquals(0, container.childCount)
        assertFalse(vault.isFinishing)

        // The gallery reads images through MediaStore, so a provider is registered under its
        // authority first.
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, MediaStore.AUTHORITY)
        GalleryActivity.startSelectImageToCollage(vault, "main", false)
        val gallery = open<GalleryActivity>(shadowOf(vault).nextStartedActivity)
        gallery.tap(R.id.secret_vault)
        idle()
        val root = gallery.getRootView()
        assertEquals("Enter your passcode", root.text(R.id.passcode_title))
        tapDrawn(root, "4321")
        assertEquals("Wrong passcode", ShadowToast.getTextOfLatestToast())
        tapDrawn(root, "1234")
        // The right passcode removes the prompt and opens the vault, titled Secret vault.
        assertNull(root.findViewById(R.id.passcode_title))
        assertEquals("Secret vault", gallery.findViewById<View>(android.R.id.content).text(R.id.title))
    }

    @Test
    fun hideSwitchStoresTheFlagAndTheFirstTimeOpensTheGallery() {
        val vault = open<SecretVaultSettingActivity>()
        // Hiding for the first time starts nothing at once; the gallery is started after a delay,
        // within the 300 ms idled below.
        assertNull(vault.tap(R.id.setting_switch_hide_secret_vault))
        assertTrue(AppSettings.isSecretVaultHidden())
        idle(300)
        assertEquals(GalleryActivity::class.java.name, shadowOf(vault).nextStartedActivity.component!!.className)
        assertTrue(vault.isFinishing)

        val again = open<SecretVaultSettingActivity>()
        // The stored flag is read back into the switch when the screen opens.
        assertTrue(again.findViewById<SettingItem>(R.id.setting_switch_hide_secret_vault).isCheck())
        again.tap(R.id.setting_switch_hide_secret_vault)
        idle(300)
        assertFalse(AppSettings.isSecretVaultHidden())
        // Unhiding starts no gallery.
        assertNull(shadowOf(again).nextStartedActivity)
        assertEquals(GalleryActivity::class.java.name, again.tap(R.id.setting_iv_guide)!!.component!!.className)
        assertTrue(again.isFinishing)
    }

    @Test
    fun helpCenterShowsTheDeviceLanguagesEntries() {
        val help = open<HelpCenterActivity>()
        val list = help.findViewById<RecyclerView>(R.id.rvHelpCenter)
        // The entries load off the main thread, so the test waits for the adapter to be set.
        until { list.adapter != null }
        // Three rows are bound before See all is tapped.
        assertEquals(3, rows(list).size)
        assertEquals(View.VISIBLE, help.findViewById<View>(R.id.btnContact).visibility)
        help.tap(R.id.tvSeeAll)
        // See all hides itself once tapped, and the last row is then the restore entry.
        assertEquals(View.GONE, help.findViewById<View>(R.id.tvSeeAll).visibility)
        val last = rows(list).last()
        assertEquals("How do I restore a purchase?", last.text(R.id.tvHelpItemTitle))
        last.findViewById<View>(R.id.llHelpItem).performClick()
        val entry = shadowOf(help).nextStartedActivity
        assertEquals(HelpCenterDetailActivity::class.java.name, entry.component!!.className)
        // The row's item reaches the detail screen as a Serializable extra.
        assertEquals("How do I restore a purchase?", (entry.getSerializableExtra("extra_item") as HelpCenterItem).title)

        // With the German qualifier, a newly opened screen loads the German entries.
        RuntimeEnvironment.setQualifiers("de")
        val german = open<HelpCenterActivity>().findViewById<RecyclerView>(R.id.rvHelpCenter)
        until { german.adapter != null }
        assertEquals("Wie verstecke ich Fotos?", rows(german)[0].text(R.id.tvHelpItemTitle))

        // nothing loaded: the list and the contact button hide
        fun field(name: String) = HelpCenterActivity::class.java.getDeclaredField(name).apply { isAccessible = true }
        field("items").set(help, null)
        (field("loadCallback").get(help) as HelpCenterRepository.HelpCenterRepositoryCallback).onResult(null, null)
        assertEquals(View.GONE, help.findViewById<View>(R.id.llHelpCenterList).visibility)
        assertEquals(View.GONE, help.findViewById<View>(R.id.btnContact).visibility)
    }

    @Test
    fun helpEntryAsksWhetherItSolvedTheProblem() {
        val entry = open<HelpCenterDetailActivity>(Intent(app, HelpCenterDetailActivity::class.java)
            .putExtra("extra_item", HelpCenterItem("Title", "Details", true)))
        val root = entry.getRootView()
        assertEquals("Title", root.text(R.id.helpCenterTitle))
        assertEquals("Details", root.text(R.id.tvDetail))
        // Unsolved starts no activity.
        assertNull(entry.tap(R.id.tvUnsolved))
        assertEquals(FeedbackActivity::class.java.name, entry.tap(R.id.btnContact)!!.component!!.className)

        entry.tap(R.id.tvSolved)
        // The solved answer is logged under the EventTracker tag with the page and the choice.
        assertTrue(ShadowLog.getLogsForTag("EventTracker").any { it.msg == "help_center [detail,solved]" })
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        rate(dialog, 5f)
        // Once the dialog has been rated, a second solved answer shows a toast instead.
        entry.tap(R.id.tvSolved)
        assertEquals("Glad it helped", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aSubTypeTappedWhileItsPanelHidesLeavesFeedbackOpen() {
        val user = User()
        try {
            val home = user.home()
            // User taps as a finger would, and next returns the activity the given one started.
            user.tap(home.findViewById(R.id.iv_setting))
            val settings = user.next(home)
            user.tap(settings.findViewById(R.id.settings_feedback))
            val feedback = user.next(settings)
            val types = feedback.findViewById<LabelsView>(R.id.lv_feedback_type)
            val sub = feedback.findViewById<LabelsView>(R.id.lv_feedback_type_sub)
            // The first type has sub types, so its panel shows.
            user.tap(types.getChildAt(0))
            assertEquals(View.VISIBLE, sub.visibility)
            // frames come at the phone's pace: "Crash", without sub types, takes 300 ms to close
            // the panel, and the next finger meets a sub type on its way out
            ShadowChoreographer.setPaused(true)
            user.drag(types.getChildAt(2), 10f to 10f)
            user.tap(sub.getChildAt(0))
            ShadowChoreographer.setPaused(false)
            idle(100)
            // Once frames resume the panel finishes hiding, and the tap on a vanishing sub type
            // must not finish the feedback screen.
            assertEquals(View.GONE, sub.visibility)
            assertFalse(feedback.isFinishing)
        } finally {
            user.close()
        }
    }

    @Test
    fun feedbackSendsTheChosenTypesTextAndImages() {
        val bodies = LinkedBlockingQueue<String>()
        // Loopback with port 0 lets the system pick a free port.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // Queues each request body for the test thread. Length -1 sends headers with no body, and
        // close ends the exchange.
        server.createContext("/feedback") { bodies.add(it.requestBody.readBytes().decodeToString()); it.sendResponseHeaders(200, -1); it.close() }
        server.start()
        try {
            // The form posts to the URL held in this preference.
            PrefHelper.default.putStringAsync("feedback_server_url", "http://localhost:${server.address.port}/feedback")
            val feedback = open<FeedbackActivity>()
            val types = feedback.findViewById<LabelsView>(R.id.lv_feedback_type)
            val sub = feedback.findViewById<LabelsView>(R.id.lv_feedback_type_sub)
            val desc = feedback.findViewById<TextView>(R.id.et_feedback_desc)
            val submit = feedback.findViewById<View>(R.id.bt_submit)
            // The description stays disabled until a sub type is chosen.
            assertFalse(desc.isEnabled)
            types.getChildAt(0).performClick()
            // Lets the sub type panel finish opening.
            idle(400)
            assertEquals(View.VISIBLE, sub.visibility)
            assertEquals("Ads cannot be closed", (sub.getChildAt(1) as TextView).text)
            sub.getChildAt(1).performClick()
            assertTrue(desc.isEnabled)
            desc.text = "abc"
            assertTrue(submit.isEnabled)
            // Deleting the last character leaves "ab", and submit stays enabled.
            desc.editableText.delete(2, 3)
            assertTrue(submit.isEnabled)

            for (name in listOf("a", "b", "c")) {
                val file = File(app.filesDir, "$name.jpg").apply { writeText(name) }
                // Each annex tap starts a picker; receiveResult returns a file URI as the picked
                // image.
                shadowOf(feedback).receiveResult(feedback.tap(R.id.iv_feedback_annex), Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
            }
            // A fourth tap starts nothing, and the toast names the limit.
            assertNull(feedback.tap(R.id.iv_feedback_annex))
            assertEquals("Up to 3 images", ShadowToast.getTextOfLatestToast())
            val annex = feedback.findViewById<RecyclerView>(R.id.rv_feedback_annex)
            // Deleting the first image through a freshly bound row leaves two.
            rows(annex)[0].findViewById<View>(R.id.iv_delete).performClick()
            assertEquals(2, annex.adapter!!.itemCount)

            submit.performClick()
            // poll waits at most 10 s and gives null on timeout, which !! turns into a failure.
            val body = JSONObject(bodies.poll(10, TimeUnit.SECONDS)!!)
            assertEquals("Ads", body.getJSONArray("types").getJSONObject(0).getString("name"))
            assertEquals("[\"Ads cannot be closed\"]", body.getJSONArray("types").getJSONObject(0).getJSONArray("sub").toString())
            // The description is "ab" after the deletion, and two images remain after one was
            // removed.
            assertEquals("ab", body.getString("description"))
            assertEquals(2, body.getJSONArray("images").length())
            // The screen finishes only after the server's answer comes back through the main
            // looper, so until keeps idling.
            until { feedback.isFinishing }
            assertEquals("Thanks for your feedback", ShadowToast.getTextOfLatestToast())
        } finally {
            server.stop(0)
        }
    }
}
