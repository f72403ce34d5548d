/*
 * Loads a Facebook Audience Network banner and maps its callbacks onto the adapter base. loadAd
 * first checks FacebookUtils.isSupported, then builds an AdView for placementId at adSize and
 * wires its error, load and click callbacks to reportError, handleLoaded and handleClicked.
 * isReady, adView and destroyAd act only when adObject is an AdView, and registerView and detach
 * add the displayed and dismissed events on top of the base behaviour.
 */
package com.adsdk.core.mediation.adapter.facebook

import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.adsdk.core.mediation.adapter.AdAdapterBase
import com.adsdk.core.mediation.adapter.BannerAdapter
import com.adsdk.core.mediation.adapter.NativeViewOptions
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AdListener
import com.facebook.ads.AdSize
import com.facebook.ads.AdView

open class FacebookBannerAd(context: Context) : AdAdapterBase(), BannerAdapter {
    /**
     * Taken from applicationContext in init, so the AdView built in loadAd is tied to the
     * application rather than to the caller's context.
     */
    private val appContext: Context
    /**
     * Defaults to the 50-high banner; the secondary constructor replaces it after init has run, so
     * (ctx, 320, 50) gives AdSize(320, 50), which loadAd then uses.
     */
    private var adSize = AdSize.BANNER_HEIGHT_50
    /**
     * An AdView counts as ready only while Facebook has not invalidated it; any other adObject
     * falls back to the base check.
     */
    override fun isReady(): Boolean {
        val obj = adObject
        if (obj is AdView) {
            return !obj.isAdInvalidated
        }
        return super.isReady()
    }

    constructor(context: Context, width: Int, height: Int) : this(context) {
        adSize = AdSize(width, height)
    }

    protected override fun loadAd() {
        if (!FacebookUtils.isSupported()) {
            reportError(FacebookUtils.UNSUPPORTED_FACEBOOK_AD_ERROR.errorMessage)
            return
        }
        val adView = AdView(appContext, placementId, adSize)
        adView.setAdListener(object : AdListener {
            // Drops the listener and destroys the failed view before reporting, so it sends no
            // further callbacks to this adapter.
            override fun onError(ad: Ad?, adError: AdError?) {
                if (adView != null) {
                    adView.setAdListener(null)
                    adView.destroy()
                }
                reportError(adError?.errorMessage ?: "unknown")
            }

            override fun onAdLoaded(ad: Ad) {
                handleLoaded(ad)
            }

            override fun onAdClicked(ad: Ad) {
                handleClicked()
            }

            override fun onLoggingImpression(ad: Ad) {}
        })
        adView.loadAd()
    }

    override fun registerView(parentView: View, clickArea: View?, clickableViews: List<View>?, options: NativeViewOptions?) {
        super.registerView(parentView, clickArea, clickableViews, options)
        // The display event is raised when the view is registered, because onLoggingImpression is
        // left empty.
        handleDisplayed()
    }

    override fun detach() {
        super.detach()
        handleDismissed()
    }

    /**
     * Removes the view from any parent ViewGroup first, so it leaves the screen before it is
     * destroyed; non-AdView objects are ignored.
     */
    protected override fun destroyAd(obj: Any?) {
        if (obj is AdView) {
            val parent = obj.parent
            if (parent is ViewGroup) {
                parent.removeView(obj)
            }
            obj.setAdListener(null)
            obj.destroy()
        }
    }

    override val adView: View?
        get() {
            val obj = adObject
            return if (obj is AdView) {
                obj
            } else null
        }

    override val adType: Int
        get() = 10

    init {
        appContext = context.applicationContext
        FacebookUtils.prepare()
    }
}
