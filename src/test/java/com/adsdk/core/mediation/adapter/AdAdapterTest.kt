/*
 * Tests the Facebook and AppLovin ad adapters under Robolectric by recording each listener
 * callback as a string and comparing the lists. The loaded helper wires in the recorder,
 * initializes and loads an adapter, then runs the main looper so its callbacks arrive. Tests that
 * switch on Facebook's test mode get a loaded ad; without it Facebook reports no fill. The After
 * method switches test mode off so later tests start from no fill.
 */
package com.adsdk.core.mediation.adapter

import android.os.Looper
import android.widget.FrameLayout
import com.adsdk.core.mediation.adapter.applovin.AppLovinBannerStub
import com.adsdk.core.mediation.adapter.applovin.AppLovinInterstitialStub
import com.adsdk.core.mediation.adapter.applovin.AppLovinNativeStub
import com.adsdk.core.mediation.adapter.facebook.FacebookBannerAd
import com.adsdk.core.mediation.adapter.facebook.FacebookInterstitialAd
import com.adsdk.core.mediation.adapter.facebook.FacebookRectangleAd
import com.facebook.ads.AdSettings
import com.facebook.ads.InterstitialAdListener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AdAdapterTest {
    private val events = ArrayList<String>()
    /**
     * Errors carry their message, so the lists below also check the exact text.
     */
    private val recorder = object : AdAdapterBase.Listener {
        override fun onLoaded(adapter: AdAdapterBase) { events.add("loaded") }
        override fun onError(adapter: AdAdapterBase, message: String) { events.add("error:$message") }
        override fun onClicked(adapter: AdAdapterBase) { events.add("clicked") }
        override fun onDisplayed(adapter: AdAdapterBase) { events.add("displayed") }
        override fun onDismissed(adapter: AdAdapterBase) { events.add("dismissed") }
    }
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Runs everything queued on the main looper so posted callbacks reach the recorder before the
     * asserts.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun <T : AdAdapterBase> loaded(adapter: T): T {
        adapter.listener = recorder
        adapter.initialize("unit")
        adapter.load()
        idle()
        return adapter
    }

    @After
    fun noTestAds() = AdSettings.setTestMode(false)

    @Test
    fun appLovinAdaptersReportAnErrorOnLoad() {
        listOf(AppLovinBannerStub(), AppLovinInterstitialStub(), AppLovinNativeStub()).forEach {
            it.listener = recorder
            // These adapters are loaded without initialize and without idling, so their error
            // reaches events within load itself.
            it.load()
            assertEquals(2, it.state)
            assertFalse(it.isReady())
        }
        assertEquals(List(3) { "error:applovin not support..." }, events)
    }

    @Test
    fun facebookAdaptersReportNoFill() {
        listOf(FacebookBannerAd(context), FacebookRectangleAd(context), FacebookInterstitialAd(context)).forEach {
            loaded(it)
            assertFalse(it.isReady())
            assertNull(it.adObject)
        }
        assertEquals(List(3) { "error:No fill" }, events)
    }

    @Test
    fun facebookBannerIsShownClickedAndDismissed() {
        AdSettings.setTestMode(true)
        val banner = loaded(FacebookBannerAd(context, 320, 50))
        assertTrue(banner.isReady())
        val parent = FrameLayout(context)
        banner.registerView(parent, null, null, null)
        // Registering adds the banner view as the parent's first child, and detach below takes it
        // out again.
        assertSame(banner.adView, parent.getChildAt(0))
        banner.adView!!.performClick()
        banner.detach()
        assertEquals(0, parent.childCount)
        assertEquals(listOf("loaded", "displayed", "clicked", "dismissed"), events)

        // a new load drops the old view
        banner.load()
        // Checked straight after the reload with no idle, before any load result arrives.
        assertFalse(banner.isReady())
        assertEquals(14, loaded(FacebookRectangleAd(context)).adType)
    }

    @Test
    fun facebookInterstitialShowsOncePerLoad() {
        AdSettings.setTestMode(true)
        val interstitial = loaded(FacebookInterstitialAd(context))
        // Only one displayed event appears below, so the second show does nothing.
        interstitial.show()
        interstitial.show()
        // The Facebook ad keeps its listener private; reflection takes it out to fire a click as
        // the ad itself would.
        val field = interstitial.adObject!!.javaClass.getDeclaredField("listener")
        field.isAccessible = true
        (field.get(interstitial.adObject) as InterstitialAdListener).onAdClicked(interstitial.adObject as com.facebook.ads.Ad)
        // the user closes the ad
        idle()
        assertEquals(listOf("loaded", "displayed", "clicked", "dismissed"), events)
        // a shown ad is spent until the next load
        assertFalse(interstitial.isReady())

        // Loading again makes the spent interstitial showable once more.
        loaded(interstitial)
        interstitial.show()
        assertEquals("displayed", events.last())
    }
}
