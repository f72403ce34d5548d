/*
 * Loads and shows a Facebook Audience Network full-screen interstitial through the adapter base.
 * loadAd checks FacebookUtils.isSupported, creates an InterstitialAd for placementId and forwards
 * its displayed, dismissed, error, load and click callbacks to the base handlers. show acts at
 * most once per ad, guarded by showRequested, and destroyAd clears that flag so the next ad can be
 * shown.
 */
package com.adsdk.core.mediation.adapter.facebook

import android.content.Context
import com.android.absbase.helper.internal.BaseApplication
import com.adsdk.core.mediation.adapter.AdAdapterBase
import com.adsdk.core.mediation.adapter.InterstitialAdapter
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.InterstitialAd
import com.facebook.ads.InterstitialAdListener

class FacebookInterstitialAd(context: Context) : AdAdapterBase(), InterstitialAdapter {
    override val adType: Int
        get() = 11

    /**
     * Set in init to BaseApplication's instance when there is one, otherwise to the given context.
     */
    private val appContext: Context
    /**
     * Set once a show has been posted; it blocks repeat show calls until destroyAd resets it.
     */
    private var showRequested = false

    /**
     * Ready means Facebook has not invalidated the loaded interstitial; other objects defer to the
     * base check.
     */
    override fun isReady(): Boolean {
        val obj = adObject
        if (obj is InterstitialAd) {
            return !obj.isAdInvalidated
        }
        return super.isReady()
    }

    protected override fun loadAd() {
        if (!FacebookUtils.isSupported()) {
            reportError(FacebookUtils.UNSUPPORTED_FACEBOOK_AD_ERROR.errorMessage)
            return
        }
        val interstitialAd = InterstitialAd(appContext, placementId)
        interstitialAd.setAdListener(object : InterstitialAdListener {
            override fun onInterstitialDisplayed(ad: Ad) {
                handleDisplayed()
            }

            override fun onInterstitialDismissed(ad: Ad) {
                handleDismissed()
            }

            // Drops the listener and destroys the failed ad before reporting, so it sends no more
            // callbacks.
            override fun onError(ad: Ad, adError: AdError?) {
                if (interstitialAd != null) {
                    interstitialAd.setAdListener(null)
                    interstitialAd.destroy()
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
        interstitialAd.loadAd()
    }

    protected override fun destroyAd(obj: Any?) {
        if (obj is InterstitialAd) {
            obj.setAdListener(null)
            obj.destroy()
        }
        showRequested = false
    }

    override fun show() {
        val ad = adObject
        // All checks must hold: an InterstitialAd is held, no show is pending, it is still valid,
        // and state equals 3; otherwise the call does nothing.
        if (ad != null && ad is InterstitialAd && !showRequested && isReady() && state == 3) {
            runOnMainThread(object : Runnable {
                override fun run() {
                    logEvent(placementId, "callshow")
                    runWithContext(appContext, object : Runnable {
                        override fun run() {
                            // If show throws, the error is logged and resetAd is called;
                            // showRequested is not cleared here.
                            try {
                                ad.show()
                            } catch (ex: Exception) {
                                ex.printStackTrace()
                                logError(placementId, "show error:" + ex.message)
                                resetAd()
                            }
                        }
                    })
                }
            })
            // Set right after posting rather than when the ad appears, so a second show made
            // before the posted Runnable runs is already refused.
            showRequested = true
        }
    }

    init {
        val app = BaseApplication.getInstance()
        appContext = if (app != null) app else context
        FacebookUtils.prepare()
    }
}
