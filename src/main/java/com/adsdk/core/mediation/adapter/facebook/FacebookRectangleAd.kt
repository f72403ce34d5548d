/*
 * Loads a 250-high Facebook rectangle by overriding the parent banner's loadAd with the same flow
 * but with rectangleSize, so the parent's adSize has no effect here. Readiness, view access,
 * register, detach and destroy are inherited from FacebookBannerAd.
 */
package com.adsdk.core.mediation.adapter.facebook

import android.content.Context
import com.adsdk.core.mediation.adapter.BannerAdapter
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AdListener
import com.facebook.ads.AdSize
import com.facebook.ads.AdView

class FacebookRectangleAd(private val mContext: Context) : FacebookBannerAd(
  mContext), BannerAdapter {
    private val rectangleSize = AdSize.RECTANGLE_HEIGHT_250
    protected override fun loadAd() {
        if (!FacebookUtils.isSupported()) {
            reportError(FacebookUtils.UNSUPPORTED_FACEBOOK_AD_ERROR.errorMessage)
            return
        }
        // Built with the context passed in, not with the application context that the parent keeps
        // in appContext.
        val adView = AdView(mContext, placementId, rectangleSize)
        adView.setAdListener(object : AdListener {
            // As in the parent, the failed view is unhooked and destroyed before the error is
            // reported.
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

    override val adType: Int
        get() = 14
}
