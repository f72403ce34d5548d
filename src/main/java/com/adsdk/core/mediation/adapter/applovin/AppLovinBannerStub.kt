/*
 * Implements the banner adapter contract with inert members: adView is null, the register, detach,
 * initialize and destroy calls do nothing, and loadAd hands a fixed message to reportError.
 */
package com.adsdk.core.mediation.adapter.applovin

import android.view.View
import com.adsdk.core.mediation.adapter.AdAdapterBase
import com.adsdk.core.mediation.adapter.BannerAdapter
import com.adsdk.core.mediation.adapter.NativeViewOptions

// AppLovin is not supported: every load request fails right away.
class AppLovinBannerStub : AdAdapterBase(), BannerAdapter {
    override val adType: Int
        get() = 40

    /**
     * Null because loadAd never builds a view.
     */
    override val adView: View?
        get() = null

    override fun loadAd() {
        reportError("applovin not support...")
    }

    override fun registerView(parentView: View, clickArea: View?, clickableViews: List<View>?, options: NativeViewOptions?) {
    }

    override fun detach() {}

    override fun initialize(unitId: String) {}

    override fun destroyAd(obj: Any?) {}

}
