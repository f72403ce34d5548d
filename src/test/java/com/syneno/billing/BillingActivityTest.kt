/*
 * Drives the billing screen under Robolectric through its buy buttons and its carousel.
 * StoreClient.setPaid decides whether the next purchase comes back paid. Each test builds the
 * activity and clicks a button, then reads BillingManager's purchase and VIP flags and whether the
 * screen is finishing. BillingManager keeps its state between tests, so the After step sets the
 * store back to unpaid and checks purchases again. The carousel test moves the main looper's clock
 * forward so the automatic paging can happen.
 */
package com.syneno.billing

import android.os.Looper
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.viewpager.widget.ViewPager
import com.android.billingclient.StoreClient
import com.syneno.R
import com.syneno.function.billing.BillingManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BillingActivityTest {
    /**
     * Runs after every test. Setting the store to unpaid and then rechecking purchases returns
     * BillingManager's flags to not bought, which the unpaid test asserts whatever order the tests
     * run in.
     */
    @After
    fun unpaid() {
        StoreClient.setPaid(false)
        BillingManager.checkPurchases()
    }

    @Test
    fun showsTheBannerAndABuyTapComesBackUnpaid() {
        var checks = 0
        // The static listener counts permission checks. It is set back to null at the end, so
        // later screens do not call into this test.
        BillingActivity.permissionCheckListener = object : BillingActivity.PermissionCheckListener {
            override fun onPermissionCheck() { checks++ }
        }
        val controller = Robolectric.buildActivity(BillingActivity::class.java).setup()
        val activity = controller.get()
        // There are three dots, but the pager's adapter reports more than three pages, so the page
        // count and the dot count differ.
        assertEquals(3, activity.findViewById<LinearLayout>(R.id.ll_nav_dot).childCount)
        assertTrue(activity.findViewById<ViewPager>(R.id.vp_carouse).adapter!!.count > 3)

        activity.findViewById<android.view.View>(R.id.btn_buy_yearly).performClick()
        assertFalse(BillingManager.isPurchased())
        assertFalse(BillingManager.isVip())
        assertFalse(activity.isFinishing)
        // The unpaid purchase is reported by the not-bought toast, and the screen stays open.
        assertEquals(activity.getString(R.string.billing_not_bought), ShadowToast.getTextOfLatestToast())

        controller.destroy()
        // Exactly one permission check happens over the whole lifecycle, from create to destroy.
        assertEquals(1, checks)
        BillingActivity.permissionCheckListener = null
    }

    @Test
    fun aPaidPurchaseMakesTheUserVipAndCloses() {
        StoreClient.setPaid(true)
        val activity = Robolectric.buildActivity(BillingActivity::class.java).setup().get()
        activity.findViewById<android.view.View>(R.id.btn_buy_lifetime).performClick()
        // A paid lifetime purchase sets both flags, and the screen finishes on its own.
        assertTrue(BillingManager.isPurchased() && BillingManager.isVip())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun theCarouselPagesOnItsOwnAndMovesTheDot() {
        val controller = Robolectric.buildActivity(BillingActivity::class.java).setup()
        val activity = controller.get()
        val pager = activity.findViewById<ViewPager>(R.id.vp_carouse)
        val dots = activity.findViewById<LinearLayout>(R.id.ll_nav_dot)
        fun dot(i: Int) = shadowOf((dots.getChildAt(i) as ImageView).drawable).createdFromResId
        assertEquals(R.drawable.shape_carousel_dot_select_bg, dot(0))

        // 3.5 seconds of looper time turns exactly one page, as the check that the pager is on
        // item 1 shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500))
        assertEquals(1, pager.currentItem)
        assertEquals(R.drawable.shape_carousel_dot_select_bg, dot(1))
        assertEquals(R.drawable.shape_carousel_dot_normal_bg, dot(0))

        // Page 3 lights dot 0 again, so the dots wrap round every three pages.
        pager.currentItem = 3
        assertEquals(R.drawable.shape_carousel_dot_select_bg, dot(0))

        // closed, the screen's carousel pages no more
        activity.findViewById<android.view.View>(R.id.btn_close).performClick()
        controller.pause().stop().destroy()
        // Seven seconds is twice the time that turned a page above. The pager still being on item
        // 3 shows that closing and destroying the screen stopped its timer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(7000))
        assertEquals(3, pager.currentItem)
    }
}
