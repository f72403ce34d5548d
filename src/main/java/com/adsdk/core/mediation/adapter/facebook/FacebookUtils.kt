/*
 * Wraps the Audience Network SDK's start so that any throw, errors from missing classes included,
 * is swallowed. prepare starts the SDK only when it reports not started. isSupported gives only
 * what isInitialized says at that moment, and false when asking throws.
 */
package com.adsdk.core.mediation.adapter.facebook

import com.android.absbase.App
import com.facebook.ads.AdError
import com.facebook.ads.AudienceNetworkAds

/** Starts the Audience Network SDK once and tells whether it came up. */
object FacebookUtils {
    @JvmField
    val UNSUPPORTED_FACEBOOK_AD_ERROR = AdError(AdError.MISSING_DEPENDENCIES_ERROR, "facebook ads not supported")

    @JvmStatic
    fun prepare() {
        try {
            if (!AudienceNetworkAds.isInitialized(App.context)) AudienceNetworkAds.initialize(App.context)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    @JvmStatic
    fun isSupported(): Boolean = try {
        AudienceNetworkAds.isInitialized(App.context)
    } catch (e: Throwable) {
        false
    }
}
