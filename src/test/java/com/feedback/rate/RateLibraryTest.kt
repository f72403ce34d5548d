package com.feedback.rate

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.RatingBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class RateLibraryTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Test
    fun marketLauncherOpensTheStorePage() {
        MarketLauncher.openMarket(activity)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("market://details?id=com.syneno", intent.dataString)
    }

    @Test
    fun packageCheckerRemembersTheAnswer() {
        assertNull(PackageChecker.instance.checkState)
        val answers = ArrayList<Int>()
        val callback = object : PackageChecker.Callback {
            override fun onRateClick() = false
            override fun onDismiss() = false
            override fun onStarSelected(stars: Int) = answers.add(stars)
        }
        fun rate(value: Float) {
            PackageChecker.instance.openRate(activity, "com.syneno", callback)
            ratingBar((ShadowDialog.getLatestDialog() as AlertDialog).window!!.decorView)!!.rating = value
        }

        rate(2F)
        val low = PackageChecker().checkState!!
        assertTrue(low.isAccepted && low.isEnabled)
        assertFalse(PackageChecker().isClickYes("com.syneno"))

        rate(5F)
        assertFalse(PackageChecker().checkState!!.isEnabled)
        assertTrue(PackageChecker().isClickYes("com.syneno"))
        assertEquals(listOf(2, 5), answers)
    }

    private fun ratingBar(view: View): RatingBar? = when (view) {
        is RatingBar -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { ratingBar(view.getChildAt(it)) }
        else -> null
    }
}
