package com.adsdk.core.mediation.adapter.applovin

import com.adsdk.core.mediation.adapter.AdAdapterBase
import com.adsdk.core.mediation.adapter.InterstitialAdapter

// AppLovin is not supported: every load request fails right away.
class AppLovinInterstitialStub : AdAdapterBase(), InterstitialAdapter {
    override val adType: Int
        get() = 41

    /**
     * Every load reports an error, so show, initialize and destroyAd have nothing to act on and do
     * nothing.
     */
    override fun loadAd() {
        reportError("applovin not support...")
    }

    override fun show() {}

    override fun initialize(unitId: String) {}

    override fun destroyAd(obj: Any?) {}
}
